// Stand-in for the structure toolkit: the progress report of long operations (a status line).
package edu.welsaro.mbt.util;

public class Status {
	private static float fraction = 1.0f;
	private static String message;

	/**
	 * Records the progress of the current operation; a null message keeps the last one, and a
	 * fraction of 1 or more ends the operation.
	 */
	public static synchronized void progress(float done, String text) {
		fraction = done;
		if (text != null) {
			message = text;
		}
		if (done >= 1.0f) {
			message = null;
		}
	}
}
