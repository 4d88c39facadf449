// Stand-in for the structure toolkit: the common base of atoms, bonds and the secondary-structure records.
package edu.welsaro.mbt;

public abstract class StructureComponent {
	public Structure structure;

	public abstract String getStructureComponentType();

	public abstract void copy(StructureComponent component);
}
