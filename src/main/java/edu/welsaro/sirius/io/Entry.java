package edu.welsaro.sirius.io;

/**
 * One loaded item of the document: a structure, a fragment or a set of sequences.
 */
public abstract class Entry {
	// 0 structure, 1 fragment, 2 sequences
	public int TYPE = 0;
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
