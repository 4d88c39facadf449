// Stand-in for the structure toolkit's sequence: a named string of residues, one viewer cell per
// column, and the source organism where the file format names one.
package edu.welsaro.mbt;

import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

public class Sequence {
	private String name;
	private String residues;
	private String organism;
	private Cell[] cells;

	public Sequence(String name, String residues) {
		this.name = name;
		this.residues = residues;
	}

	public String getName() {
		return name;
	}

	public String getResidues() {
		return residues;
	}

	/**
	 * The organism the source states (GenBank ORGANISM, UniProt OS), or null.
	 */
	public String getOrganism() {
		return organism;
	}

	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public Cell[] getCells() {
		return cells;
	}

	public void setCells(Cell[] cells) {
		this.cells = cells;
	}
}
