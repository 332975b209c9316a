// Stand-in for the panel's door relay (vendor library com.common.face.api), a device that can't be
// had here: see README. It keeps the relay's state for runs to read.
package com.common.face.api;

public class FaceUtil {

	private static int sRelay = 0;

	/** Switches the door relay on (1) or off (0); 0 means done. */
	public static int RelaySet(int state) {
		sRelay = state;
		android.util.Log.i("FaceUtil", "door relay " + (state == 1 ? "on" : "off"));
		return 0;
	}

	/** 1 while the relay is on, 0 while it is off. */
	public static int getRelay() {
		return sRelay;
	}
}
