// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

public enum RegistrationState {
	None, Progress, Ok, Cleared, Failed
}
