// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

public class CallParams {

	boolean video;

	public void enableVideo(boolean enable) {
		video = enable;
	}
}
