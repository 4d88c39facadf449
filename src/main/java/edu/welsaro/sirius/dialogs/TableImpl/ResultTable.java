package edu.welsaro.sirius.dialogs.TableImpl;

import java.awt.Container;

import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * The table of the result panels. A resizing table follows the viewport's width while the
 * viewport is at least the minimum width, and scrolls sideways below it; a table with
 * AUTO_RESIZE_OFF fills a viewport wider than its columns.
 */
public class ResultTable extends JTable {
	private int minimumWidth = 0;

	public ResultTable() {
		super();
	}

	public void setMinimumWidth(int width) {
		minimumWidth = width;
	}

	public boolean getScrollableTracksViewportWidth() {
		Container parent = getParent();
		if (parent instanceof JViewport) {
			int width = parent.getWidth();
			if (getAutoResizeMode() == AUTO_RESIZE_OFF) {
				return width > getPreferredSize().width;
			}
			return width >= minimumWidth;
		}
		return super.getScrollableTracksViewportWidth();
	}
}
