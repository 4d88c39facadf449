// Stand-in for the structure toolkit: makes the ribbon colour for a plain colour.
package edu.welsaro.mbt.viewables;

import java.awt.Color;

public class RibbonColorFactory {
	public static RibbonColor getRibbonColor(Color color) {
		return new RibbonColor(color);
	}
}
