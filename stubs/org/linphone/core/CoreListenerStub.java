// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

public class CoreListenerStub {

	public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
	}

	public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
	}
}
