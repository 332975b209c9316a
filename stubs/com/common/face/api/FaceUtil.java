// Stand-in for the panel's door relay (vendor library com.common.face.api), a device that can't be
// had here: see README. It keeps the relay's state for runs to read.
package com.common.face.api;

public class FaceUtil {

	private static int sRelay = 0;
	private static int sStatus = 0;

	/** Switches the door relay on (1) or off (0); 0 means done, else the relay's fault status. */
	public static int RelaySet(int state) {
		if (sStatus != 0) {
			return sStatus;
		}
		sRelay = state;
		android.util.Log.i("FaceUtil", "door relay " + (state == 1 ? "on" : "off"));
		return 0;
	}

	/** Makes the relay answer this status, as a relay with a fault would; 0 makes it work again. */
	public static void setStatus(int status) {
		sStatus = status;
	}

	/** 1 while the relay is on, 0 while it is off. */
	public static int getRelay() {
		return sRelay;
	}
}
