// Stand-in for the structure toolkit: the user's display preferences, shared by every view.
package edu.welsaro.mbt.viewables;

import java.awt.Font;

public class StylesPreferences {
	/** Directory against which a relative file name in a script line is resolved. */
	public static String workingDirectory = System.getProperty("user.dir");

	/** When set, colouring residues by a scheme also colours their ribbon. */
	public static boolean commonRibbonColoring = true;

	/** Read while a ribbon is built: true draws it as a smooth curve through the alpha atoms. */
	public static boolean smoothRibbon = false;

	public static Font sequenceViewerFont = new Font("Monospaced", Font.PLAIN, 12);
}
