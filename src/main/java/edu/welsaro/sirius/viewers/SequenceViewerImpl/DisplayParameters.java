package edu.welsaro.sirius.viewers.SequenceViewerImpl;

import java.awt.Font;

/**
 * Cell geometry and font of the sequence view, measured by the ruler (SequenceScalePanel) so that
 * the rows keep their columns under it.
 */
public class DisplayParameters {
	public int cellHeight = 16;
	public int cellWidth = 10;
	public int cellMargin = 1;
	public int fontAscent = 12;
	public int visibleColumns = 100;
	public Font font;
}
