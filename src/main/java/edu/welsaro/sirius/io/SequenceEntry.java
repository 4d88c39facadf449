package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Sequence;

import java.util.Vector;

/**
 * An entry holding one or more sequences (a FASTA file, an alignment, a sequence record).
 */
public class SequenceEntry extends Entry {
	private Vector sequences = new Vector();

	public SequenceEntry() {
		TYPE = 2;
	}

	public void addSequence(Sequence sequence) {
		sequences.add(sequence);
	}

	/**
	 * The first sequence, or null when there is none.
	 */
	public Sequence getSequence() {
		return sequences.isEmpty() ? null : (Sequence) sequences.get(0);
	}

	public Vector getSequences() {
		return sequences;
	}

	public int getSequenceCount() {
		return sequences.size();
	}
}
