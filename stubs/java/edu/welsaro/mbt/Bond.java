// Stand-in for the structure toolkit: a bond between two atoms with its order.
package edu.welsaro.mbt;

public class Bond extends StructureComponent {
	public float order = 1.0f;
	private Atom[] atoms = new Atom[2];

	public Bond(Atom a0, Atom a1) {
		atoms[0] = a0;
		atoms[1] = a1;
	}

	public Atom getAtom(int index) {
		return atoms[index];
	}

	/**
	 * Sets the order and the hybridization of both atoms that follows from it: sp2 for an
	 * aromatic or double bond, sp for a triple bond.
	 */
	public void setOrder(float order) {
		this.order = order;
		short h = 0;
		if (order == 1.5f || order == 2.0f) {
			h = Atom.SP2;
		} else if (order == 3.0f) {
			h = Atom.SP;
		}
		if (h != 0) {
			atoms[0].hybridization = h;
			atoms[1].hybridization = h;
		}
	}

	/**
	 * Sets the order and nothing else.
	 */
	public void setOrderOnly(float order) {
		this.order = order;
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_BOND;
	}

	public void copy(StructureComponent component) {
		Bond b = (Bond) component;
		atoms = new Atom[] { b.atoms[0], b.atoms[1] };
		order = b.order;
		structure = b.structure;
	}
}
