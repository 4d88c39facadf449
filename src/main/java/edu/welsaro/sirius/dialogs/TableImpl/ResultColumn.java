package edu.welsaro.sirius.dialogs.TableImpl;

/**
 * The layout of one table column: its title, initial width and horizontal alignment
 * (a SwingConstants value).
 */
public class ResultColumn {
	public String m_title;
	public int m_width;
	public int m_alignment;

	public ResultColumn(String title, int width, int alignment) {
		m_title = title;
		m_width = width;
		m_alignment = alignment;
	}
}
