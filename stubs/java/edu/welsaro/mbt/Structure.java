// Stand-in for the structure toolkit: a molecule as a set of components.
package edu.welsaro.mbt;

/**
 * A structure hands out its components by type; the StructureMap derived from them is built on
 * first use and kept, because a subclass fills its fields only after this constructor has run.
 */
public abstract class Structure {
	private StructureMap structureMap;

	public Structure() {
	}

	public abstract String getUrlString();

	public abstract int getStructureComponentCount(String type);

	public abstract StructureComponent getStructureComponentByIndex(String type, int index);

	public StructureMap getStructureMap() {
		if (structureMap == null) {
			structureMap = new StructureMap(this);
		}
		return structureMap;
	}
}
