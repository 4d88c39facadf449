package edu.welsaro.sirius.dialogs.TableImpl;

/**
 * One row of a result table. The fields are public and set directly by the table models;
 * selected marks the row (red text), apart from the table's own selection.
 */
public class LineData {
	public String id;
	public String name;
	public String description;
	public boolean selected = false;

	/**
	 * Leaves all fields null; blank filler rows use this form.
	 */
	public LineData() {
	}
}
