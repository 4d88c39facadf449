package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Structure;

import java.net.URL;

/**
 * An entry that holds one structure and the URL it was loaded from. TYPE stays 0.
 */
public class StructureEntry extends Entry {
	private Structure structure;
	private URL sourceUrl;

	public StructureEntry() {
	}

	public Structure getStructure() {
		return structure;
	}

	public void setStructure(Structure structure) {
		this.structure = structure;
	}

	public void setSourceUrl(URL url) {
		this.sourceUrl = url;
	}
}
