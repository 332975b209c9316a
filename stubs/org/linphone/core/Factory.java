// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

public class Factory {

	private static final Factory sInstance = new Factory();

	public static Factory instance() {
		return sInstance;
	}

	public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
		return new Core();
	}
}
