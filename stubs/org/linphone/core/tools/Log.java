// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core.tools;

public class Log {

	/** Writes the objects, joined by spaces, to the Android log. */
	public static void i(Object... objects) {
		StringBuilder message = new StringBuilder();
		for (Object object : objects) {
			if (message.length() > 0) {
				message.append(' ');
			}
			message.append(object);
		}
		android.util.Log.i("Linphone", message.toString());
	}
}
