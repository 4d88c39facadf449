// Stand-in for the structure toolkit: a HELIX record (residue range).
package edu.welsaro.mbt;

public class Helix extends Conformation {
	public boolean righthand;

	public Helix() {
	}

	public String getStructureComponentType() {
		return StructureComponentRegistry.TYPE_HELIX;
	}

	public void copy(StructureComponent component) {
		super.copy(component);
		righthand = ((Helix) component).righthand;
	}
}
