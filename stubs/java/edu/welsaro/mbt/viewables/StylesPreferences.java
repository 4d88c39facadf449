// Stand-in for the structure toolkit's view preferences: the settings the views read.
package edu.welsaro.mbt.viewables;

import java.awt.Font;

public class StylesPreferences {
	public static Font sequenceViewerFont = new Font("Monospaced", Font.PLAIN, 12);
}
