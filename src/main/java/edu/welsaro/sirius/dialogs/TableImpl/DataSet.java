package edu.welsaro.sirius.dialogs.TableImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Blocks are held twice, by id for lookup and in insertion order for row positions. Both must
 * change together.
 */
public class DataSet implements Serializable {
	private HashMap blocks = null;
	// Keeps these in order
	private Vector order = null;

	public DataSet() {
		blocks = new HashMap();
		order = new Vector();
	}

	/**
	 * Gets the size of the data to be displayed
	 * 
	 * @return the number of blocks in this set
	 */
	public int size() {
		return blocks.size();
	}

	/**
	 * Adds a datablock to this set
	 * 
	 * @param block
	 *            The block to be added, stored under its id
	 */
	public void addData(DataBlock block) {
		// A repeated id replaces the map entry but adds a second entry to order, so size() can be
		// less than the positions in order.
		blocks.put(block.getId(), block);
		order.add(block);
	}

	/**
	 * Removes a datablock from this set
	 * 
	 * @param id
	 *            The id for which to remove data
	 */
	public void removeData(String id) {
		DataBlock d = (DataBlock) blocks.get(id);
		order.remove(d);
		blocks.remove(id);
	}
	
	/**
	 * Removes a datablock from this set
	 * 
	 * @param block The block of data to remove from the set
	 */
	public void removeData(DataBlock block) {
		order.remove(block);
		blocks.remove(block.getId());
	}

	/**
	 * Returns the datablock at the given position, in the order the blocks
	 * were added
	 * 
	 * @param index
	 *            The position for which to return data
	 * @return the block at that position, or null if the index is past the end
	 */
	public DataBlock getData(int index) {
		if (index >= order.size()) {
			return null;
		}
		// A negative index is not caught and throws from elementAt.
		return (DataBlock) order.elementAt(index);
	}

	/**
	 * Provide access to all the data stored in this hash map
	 * 
	 * @return The entire data hash
	 */
	public HashMap getAllData() {
		// This is the live map, not a copy.
		return blocks;
	}

	public void clearData() {
		order.clear();
		blocks.clear();
	}
}
