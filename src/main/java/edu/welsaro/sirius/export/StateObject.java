package edu.welsaro.sirius.export;

import java.io.Serializable;
import java.util.Vector;

/**
 * A saved view: the contents of the loaded entries, in document order, and the camera and
 * background of the structure view. Each entry is a String[3] {TYPE, name, text}: PDB text for
 * structures, MOL2 text for fragments, FASTA text (with gaps) for sequences.
 */
public class StateObject implements Serializable {
	public Vector entries = new Vector();
	public ViewerParameters parameters = new ViewerParameters();
}
