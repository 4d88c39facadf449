package edu.welsaro.sirius.dialogs.TableImpl;

/**
 * A column of a table model: the title the model knows it by, and the title its header shows.
 */
public class ColumnData extends ResultColumn {
	private String headerTitle;

	public ColumnData(String title, String headerTitle, Integer width, Integer alignment) {
		super(title, width.intValue(), alignment.intValue());
		this.headerTitle = headerTitle;
	}

	public String getHeaderTitle() {
		return headerTitle;
	}
}
