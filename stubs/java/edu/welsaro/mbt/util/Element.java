// Stand-in for the structure toolkit: one chemical element of the periodic table.
package edu.welsaro.mbt.util;

public class Element {
	public String name;
	public String symbol;
	public int atomic_number;

	Element(int atomicNumber, String symbol, String name) {
		this.atomic_number = atomicNumber;
		this.symbol = symbol;
		this.name = name;
	}
}
