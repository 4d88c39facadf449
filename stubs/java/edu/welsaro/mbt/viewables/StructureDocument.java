// Stand-in for the structure toolkit: the list of loaded entries of one program window.
package edu.welsaro.mbt.viewables;

import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.util.Manager;

import java.util.Vector;

public class StructureDocument {
	public Manager parent;
	private final Vector entries = new Vector();

	public StructureDocument(Manager parent) {
		this.parent = parent;
	}

	public void addEntry(Entry entry) {
		entries.add(entry);
	}

	public void removeEntry(Entry entry) {
		entries.remove(entry);
	}

	public Entry getEntry(int index) {
		return (Entry) entries.get(index);
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Entry getEntryByName(String name) {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.get(i);
			if (name != null && name.equals(entry.getName())) {
				return entry;
			}
		}
		return null;
	}
}
