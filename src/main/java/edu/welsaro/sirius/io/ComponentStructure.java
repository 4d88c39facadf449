package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureComponent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A structure over a table of components (component type -> Vector), as the Mol2 and SD
 * loaders build it; the same shape as PdbEntryLoader's passComponents.
 */
class ComponentStructure extends Structure {
	private Hashtable structureComponents;
	private String urlString;

	ComponentStructure(Hashtable components, String urlString) {
		structureComponents = components;
		this.urlString = urlString;
	}

	public String getUrlString() {
		return urlString;
	}

	public int getStructureComponentCount(String type) {
		Vector records = (Vector) structureComponents.get(type);
		return records == null ? 0 : records.size();
	}

	public StructureComponent getStructureComponentByIndex(String type, int index) {
		Vector records = (Vector) structureComponents.get(type);
		if (records == null) {
			throw new IllegalArgumentException("no records of type " + type);
		}
		StructureComponent component = (StructureComponent) records.elementAt(index);
		component.structure = this;
		return component;
	}
}
