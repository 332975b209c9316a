// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

/** No media flows in the stand-in, so the video setting changes nothing. */
public class CallParams {

	public void enableVideo(boolean enable) {
	}
}
