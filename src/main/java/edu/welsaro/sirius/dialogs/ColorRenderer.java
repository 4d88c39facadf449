/*
 * Table cell renderer that shades rows alternately light blue and white. It shows each value with
 * a leading space, or a dash when the value is null.
 */
package edu.welsaro.sirius.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class ColorRenderer extends JLabel implements TableCellRenderer
{
	private HashMap data = null;

	public ColorRenderer(HashMap d)
	{
		super();
		data = d;
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected,
												   boolean hasFocus,
												   int row, int column)
	{
		setForeground(Color.black);
		setFont(new Font("Helvetica", Font.PLAIN, 12));
		// The last row is always white whatever its parity: in a 5-row table rows 0 and 2 are
		// blue, and row 4 is white because it is last.
		if (row == table.getRowCount()-1)
			setBackground(Color.white);
		else if(row%2 == 0)
			setBackground(new Color(210, 220, 255));
		else
			setBackground(Color.white);

		if (value != null)
			setText(" "+value.toString());
		else
			setText("-");
		// The same label is returned for every cell, so colors, font and text must all be reset
		// above on each call.
		return this;
	}
}
