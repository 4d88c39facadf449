package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Structure;

import java.io.Serializable;

public class FragmentEntry extends StructureEntry implements Serializable {
	private Structure structure;
	private String id;
	private double[] lookAt;
	private double[] up;
	private double[] center;
	
	public FragmentEntry() {
		super();
		// TYPE 1 sets fragments apart from the sequence entries, which the loaders mark with 2.
		this.TYPE = 1;
	}
	
	public String getFragmentId() {
		return this.id;
	}
	
	/**
	 * @param id The id to set.
	 */
	public final void setFragmentId(String id) {
		this.id = id;
	}

	/**
	 * @return Returns the lookAt.
	 */
	public final double[] getLookAt() {
		return lookAt;
	}
	
	public final double[] getUp() {
		return up;
	}
	
	/**
	 * @param up The up to set.
	 */
	public final void setUp(double[] up) {
		// The arrays are stored and returned as given, not copied, so a caller's later changes
		// show through this entry.
		this.up = up;
	}

	/**
	 * @param lookAt The lookAt to set.
	 */
	public final void setLookAt(double[] lookAt) {
		this.lookAt = lookAt;
	}
	
	/**
	 * @return Returns the center.
	 */
	public final double[] getCenter() {
		return center;
	}
	
	/**
	 * @param center The center to set.
	 */
	public final void setCenter(double[] center) {
		this.center = center;
	}
}
