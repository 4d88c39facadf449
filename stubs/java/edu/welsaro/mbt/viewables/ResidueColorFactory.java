// Stand-in for the structure toolkit: makes the residue colour for a plain colour.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class ResidueColorFactory {
	public static ResidueColor getResidueColor(Color color) {
		return new ResidueColor(color);
	}
}
