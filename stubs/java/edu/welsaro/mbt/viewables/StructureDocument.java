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

	/**
	 * Drops an entry; the program is told (Manager.entryRemoved) so that its views and lists
	 * follow, whoever removed it.
	 */
	public void removeEntry(Entry entry) {
		if (entries.remove(entry) && parent != null) {
			parent.entryRemoved(entry);
		}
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
