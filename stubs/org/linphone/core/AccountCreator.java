// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

public class AccountCreator {

	private String username;
	private String domain;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTransport(TransportType transport) {
	}

	/** Null while the username or the domain is missing. */
	public ProxyConfig createProxyConfig() {
		if (username == null || username.isEmpty() || domain == null || domain.isEmpty()) {
			return null;
		}
		return new ProxyConfig(new Address(username, domain), password);
	}
}
