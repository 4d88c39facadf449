// Stand-in for the structure toolkit: a chain, the residues that share a chain id.
package edu.welsaro.mbt;

import java.util.Vector;

public class Chain extends StructureComponent {
	private final Vector residues = new Vector();
	private String chainId;

	Chain(String chainId) {
		this.chainId = chainId;
	}

	void addResidue(Residue residue) {
		residues.add(residue);
	}

	public Residue getResidue(int index) {
		return (Residue) residues.get(index);
	}

	public int getResidueCount() {
		return residues.size();
	}

	public String getChainId() {
		return chainId;
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_CHAIN;
	}

	public void copy(StructureComponent component) {
		Chain c = (Chain) component;
		residues.clear();
		residues.addAll(c.residues);
		chainId = c.chainId;
		structure = c.structure;
	}
}
