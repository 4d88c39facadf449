// Stand-in for the structure toolkit: the colour given to ribbons by StructureStyles.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class RibbonColor {
	private final Color color;

	RibbonColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
