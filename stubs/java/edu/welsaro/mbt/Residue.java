// Stand-in for the structure toolkit: a residue, derived by the StructureMap from its atoms.
package edu.welsaro.mbt;

import java.util.Vector;

public class Residue extends StructureComponent {
	private final Vector atoms = new Vector();
	private String compoundCode;
	private String chainId;
	private int residueId;
	private String classification;
	private String conformationType = StructureComponentRegistry.TYPE_COIL;
	private Atom alphaAtom;

	Residue(String compoundCode, String chainId, int residueId, String classification) {
		this.compoundCode = compoundCode;
		this.chainId = chainId;
		this.residueId = residueId;
		this.classification = classification;
	}

	void addAtom(Atom atom) {
		atoms.add(atom);
		atom.residue = this;
	}

	void removeAtom(Atom atom) {
		atoms.remove(atom);
	}

	void setAlphaAtom(Atom atom) {
		alphaAtom = atom;
	}

	void setConformationType(String type) {
		conformationType = type;
	}

	public Atom getAlphaAtom() {
		return alphaAtom;
	}

	public Atom getAtom(int index) {
		return (Atom) atoms.get(index);
	}

	public int getAtomCount() {
		return atoms.size();
	}

	public String getChainId() {
		return chainId;
	}

	/**
	 * "Amino Acid", "Nucleic Acid" or "Ligand" (waters included).
	 */
	public String getClassification() {
		return classification;
	}

	public String getCompoundCode() {
		return compoundCode;
	}

	/**
	 * StructureComponentRegistry.TYPE_HELIX, TYPE_STRAND, TYPE_TURN or TYPE_COIL.
	 */
	public String getConformationType() {
		return conformationType;
	}

	public int getResidueId() {
		return residueId;
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_RESIDUE;
	}

	public void copy(StructureComponent component) {
		Residue r = (Residue) component;
		atoms.clear();
		atoms.addAll(r.atoms);
		compoundCode = r.compoundCode;
		chainId = r.chainId;
		residueId = r.residueId;
		classification = r.classification;
		conformationType = r.conformationType;
		alphaAtom = r.alphaAtom;
		structure = r.structure;
	}
}
