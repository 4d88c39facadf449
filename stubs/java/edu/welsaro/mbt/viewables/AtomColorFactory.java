// Stand-in for the structure toolkit: makes the atom colour for a plain colour.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class AtomColorFactory {
	public static AtomColor getAtomColor(Color color) {
		return new AtomColor(color);
	}
}
