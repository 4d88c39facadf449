// Stand-in for the structure toolkit: the colour given to atoms by StructureStyles.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class AtomColor {
	private final Color color;

	AtomColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
