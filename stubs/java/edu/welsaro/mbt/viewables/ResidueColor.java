// Stand-in for the structure toolkit: the colour given to residues by StructureStyles.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class ResidueColor {
	private final Color color;

	ResidueColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
