/*
 * Column descriptor holding a title, width and alignment; only the title has a getter, while width
 * and alignment are public fields.
 */
package edu.welsaro.sirius.dialogs;

class DistributionColumnData
{
	private String m_title = "";
	public int m_width;
	public int m_alignment;

	public DistributionColumnData(String title, int width, int alignment)
	{
		m_title = title;
		m_width = width;
		m_alignment = alignment;
	}

	public String getTitle()
	{
		return m_title;
	}
}
