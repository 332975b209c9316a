// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

/** A SIP address, user@domain. */
public class Address {

	final String username;
	final String domain;

	Address(String username, String domain) {
		this.username = username;
		this.domain = domain;
	}

	String uri() {
		return username + "@" + domain;
	}
}
