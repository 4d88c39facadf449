// Stand-in for the structure toolkit: a TURN record (residue range).
package edu.welsaro.mbt;

public class Turn extends Conformation {
	public Turn() {
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_TURN;
	}
}
