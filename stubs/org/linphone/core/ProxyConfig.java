// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

/** One SIP account and the state of its registration. */
public class ProxyConfig {

	final Address identity;
	final String password;
	RegistrationState state = RegistrationState.None;

	ProxyConfig(Address identity, String password) {
		this.identity = identity;
		this.password = password;
	}

	public RegistrationState getState() {
		return state;
	}
}
