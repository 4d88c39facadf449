package edu.welsaro.sirius.viewers.SequenceViewerImpl;

import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Sequence;

/**
 * One column of one sequence in the sequence view: its symbol ("-" for a gap), the residue number
 * counted over the non-gap symbols, and the structure residue when the sequence comes from one.
 */
public class Cell {
	public Sequence sequence;
	public String symbol;
	public int residueId;
	public Residue residue;

	public Cell(Sequence sequence, int column, String symbol) {
		this.sequence = sequence;
		this.symbol = symbol;
	}

	/**
	 * A cell equals a String that is its symbol (as in cell.equals("-")); otherwise only itself.
	 */
	public boolean equals(Object o) {
		if (o instanceof String) return o.equals(symbol);
		return this == o;
	}
}
