// Stand-in for the structure toolkit: one atom with the public fields the loaders fill in.
package edu.welsaro.mbt;

import edu.welsaro.mbt.util.PeriodicTable;

public class Atom extends StructureComponent {
	public static final short SP = 1;
	public static final short SP2 = 2;
	public static final short SP3 = 3;

	public int number;
	public String name;
	public short element;
	public String compound;
	public String chain_id;
	public int residue_id;
	public double[] coordinate = new double[3];
	public short hybridization = SP3;
	public int formalCharge;
	// set by the StructureMap
	public boolean backbone;
	public Residue residue;

	public Atom() {
	}

	public short getElement() {
		return element;
	}

	/**
	 * Sets the element from its symbol, ignoring case; an unknown symbol gives 0, which is no
	 * element.
	 */
	public void setElement(String symbol) {
		element = (short) PeriodicTable.getAtomicNumber(symbol);
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_ATOM;
	}

	public void copy(StructureComponent component) {
		Atom a = (Atom) component;
		number = a.number;
		name = a.name;
		element = a.element;
		compound = a.compound;
		chain_id = a.chain_id;
		residue_id = a.residue_id;
		coordinate = new double[] { a.coordinate[0], a.coordinate[1], a.coordinate[2] };
		hybridization = a.hybridization;
		formalCharge = a.formalCharge;
		backbone = a.backbone;
		residue = a.residue;
		structure = a.structure;
	}
}
