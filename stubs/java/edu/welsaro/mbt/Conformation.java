// Stand-in for the structure toolkit: the common part of the helix, strand and turn records.
package edu.welsaro.mbt;

public abstract class Conformation extends StructureComponent {
	public String name;
	public String start_compound;
	public String start_chain;
	public int start_residue;
	public String end_compound;
	public String end_chain;
	public int end_residue;

	/**
	 * True when the residue lies in this record's range. A blank chain ("" or null) in the
	 * record matches any chain, since the loader leaves blank chains of these records empty.
	 */
	public boolean contains(Residue residue) {
		if (start_chain != null && start_chain.length() > 0
				&& !start_chain.equals(residue.getChainId())) {
			return false;
		}
		int id = residue.getResidueId();
		return id >= start_residue && id <= end_residue;
	}

	public void copy(StructureComponent component) {
		Conformation c = (Conformation) component;
		name = c.name;
		start_compound = c.start_compound;
		start_chain = c.start_chain;
		start_residue = c.start_residue;
		end_compound = c.end_compound;
		end_chain = c.end_chain;
		end_residue = c.end_residue;
		structure = c.structure;
	}
}
