// Stand-in for the structure toolkit: the elements by atomic number and symbol.
package edu.welsaro.mbt.util;

import java.util.HashMap;

/**
 * Elements 1 (H) to 103 (Lr); index 0 is no element.
 */
public class PeriodicTable {
	private static final String[] SYMBOLS = { "",
		"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl",
		"Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As",
		"Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd",
		"In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu",
		"Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt",
		"Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np",
		"Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr" };

	private static final String[] NAMES = { "",
		"Hydrogen", "Helium", "Lithium", "Beryllium", "Boron", "Carbon", "Nitrogen", "Oxygen",
		"Fluorine", "Neon", "Sodium", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulfur",
		"Chlorine", "Argon", "Potassium", "Calcium", "Scandium", "Titanium", "Vanadium", "Chromium",
		"Manganese", "Iron", "Cobalt", "Nickel", "Copper", "Zinc", "Gallium", "Germanium", "Arsenic",
		"Selenium", "Bromine", "Krypton", "Rubidium", "Strontium", "Yttrium", "Zirconium", "Niobium",
		"Molybdenum", "Technetium", "Ruthenium", "Rhodium", "Palladium", "Silver", "Cadmium",
		"Indium", "Tin", "Antimony", "Tellurium", "Iodine", "Xenon", "Caesium", "Barium",
		"Lanthanum", "Cerium", "Praseodymium", "Neodymium", "Promethium", "Samarium", "Europium",
		"Gadolinium", "Terbium", "Dysprosium", "Holmium", "Erbium", "Thulium", "Ytterbium",
		"Lutetium", "Hafnium", "Tantalum", "Tungsten", "Rhenium", "Osmium", "Iridium", "Platinum",
		"Gold", "Mercury", "Thallium", "Lead", "Bismuth", "Polonium", "Astatine", "Radon",
		"Francium", "Radium", "Actinium", "Thorium", "Protactinium", "Uranium", "Neptunium",
		"Plutonium", "Americium", "Curium", "Berkelium", "Californium", "Einsteinium", "Fermium",
		"Mendelevium", "Nobelium", "Lawrencium" };

	private static final Element[] elements = new Element[SYMBOLS.length];
	private static final HashMap bySymbol = new HashMap();

	static {
		for (int i = 1; i < SYMBOLS.length; i++) {
			elements[i] = new Element(i, SYMBOLS[i], NAMES[i]);
			bySymbol.put(SYMBOLS[i].toUpperCase(), elements[i]);
		}
	}

	/**
	 * One more than the highest atomic number: elements are 1 to getElementCount()-1.
	 */
	public static int getElementCount() {
		return SYMBOLS.length;
	}

	public static Element getElement(int atomicNumber) {
		return elements[atomicNumber];
	}

	public static boolean isElement(short atomicNumber) {
		return atomicNumber >= 1 && atomicNumber < SYMBOLS.length;
	}

	/**
	 * True for a known element symbol, in any case ("ZN", "Zn").
	 */
	public static boolean isElementSymbol(String symbol) {
		return symbol != null && bySymbol.containsKey(symbol.trim().toUpperCase());
	}

	/**
	 * The atomic number of a symbol in any case, or 0 if it is not an element.
	 */
	public static int getAtomicNumber(String symbol) {
		if (!isElementSymbol(symbol)) {
			return 0;
		}
		return ((Element) bySymbol.get(symbol.trim().toUpperCase())).atomic_number;
	}
}
