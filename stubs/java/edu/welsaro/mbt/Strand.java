// Stand-in for the structure toolkit: a SHEET strand record (residue range).
package edu.welsaro.mbt;

public class Strand extends Conformation {
	public Strand() {
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_STRAND;
	}
}
