package edu.welsaro.sirius.rasmol;

import java.awt.Color;
import java.util.HashMap;

/**
 * A named colour table: compound codes (AMINO), conformation types (STRUCTURE) or element
 * numbers (CPK) to colours. A key the table does not hold gets the scheme's default colour.
 */
public class ColorScheme {
	private final String name;
	private final Color defaultColor;
	private final HashMap colors = new HashMap();

	public ColorScheme(String name, Color defaultColor) {
		this.name = name;
		this.defaultColor = defaultColor;
	}

	public String getName() {
		return name;
	}

	void put(Object key, Color color) {
		colors.put(key, color);
	}

	/** Colour of a compound code or a conformation type. */
	public Color getColor(String key) {
		Color color = (Color)colors.get(key);
		return color == null ? defaultColor : color;
	}

	/** Colour of an element, by atomic number. */
	public Color getColor(short element) {
		Color color = (Color)colors.get(Short.valueOf(element));
		return color == null ? defaultColor : color;
	}
}
