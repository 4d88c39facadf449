package edu.welsaro.sirius.viewers;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.DisplayParameters;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.SequenceScalePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * The sequence view: one row of cells per shown sequence (gaps as "-"), the sequence names at the
 * left, under its ruler (SequenceScalePanel), which selects columns. A click on a name selects that
 * sequence (Ctrl+click adds it), a click on a cell selects that cell (Ctrl+click adds it).
 */
public class SequenceViewer extends JPanel implements Scrollable {
	/** Width of the name area in cells: the width of the ruler's button, so the columns line up. */
	private static final int NAME_CELLS = 7;
	/** The longest line AlnEntryLoader reads back. */
	private static final int MAX_ALN_LINE = 99;

	private Vector sequences = new Vector();
	private HashSet hiddenSequences = new HashSet();
	private Vector selectedSequences = new Vector();
	private HashSet selectedCells = new HashSet();
	private Vector selectedColumns = new Vector();

	private DisplayParameters parameters = new DisplayParameters();
	private SequenceScalePanel scalePanel;
	private JScrollBar columnScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private int startColumn = 0;
	private int residueCount = 0;

	public SequenceViewer(int screenWidth) {
		setBackground(Color.white);
		scalePanel = new SequenceScalePanel(this, screenWidth);
		scalePanel.updateParameters();

		columnScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				startColumn = e.getValue();
				scalePanel.setStartResidue(startColumn);
				repaint();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				scalePanel.updateParameters();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					select(e.getX(), e.getY(), e.isControlDown());
				}
			}
		});
	}

	/** The ruler that goes above this view. */
	public SequenceScalePanel getScalePanel() {
		return scalePanel;
	}

	/** The scroll bar that moves the shown columns of this view and its ruler. */
	public JScrollBar getColumnScrollBar() {
		return columnScrollBar;
	}

	public void addSequence(Sequence sequence) {
		sequences.add(sequence);
		// the selected columns take in the new row
		for (int i = 0; i < selectedColumns.size(); i++) {
			selectColumn(((Integer) selectedColumns.get(i)).intValue(), true, false);
		}
		updateResidueCount();
	}

	/** Takes a sequence (of a closed entry) out of the view. */
	public void removeSequence(Sequence sequence) {
		sequences.remove(sequence);
		hiddenSequences.remove(sequence);
		selectedSequences.remove(sequence);
		selectionChanged();
		updateResidueCount();
	}

	/**
	 * One Cell[] per shown row, top to bottom.
	 */
	public Vector getSequences() {
		Vector rows = new Vector();
		for (int i = 0; i < sequences.size(); i++) {
			Sequence s = (Sequence) sequences.get(i);
			if (!hiddenSequences.contains(s) && s.getCells() != null) {
				rows.add(s.getCells());
			}
		}
		return rows;
	}

	/** The selected sequences, in the order they were selected. */
	public Vector getSelectedSequences() {
		return selectedSequences;
	}

	/** The selected columns (Integer); the ruler changes this Vector itself. */
	public Vector getSelectedColumns() {
		return selectedColumns;
	}

	public DisplayParameters getDisplayParameters() {
		return parameters;
	}

	public void setDisplayParameters(DisplayParameters parameters) {
		this.parameters = parameters;
		updateColumnScrollBar();
		revalidate();
		repaint();
	}

	/**
	 * Selects or deselects the cells of one column in every shown row; a repaint includes the
	 * ruler, which shows the selected columns.
	 */
	public void selectColumn(int column, boolean select, boolean repaint) {
		Vector rows = getSequences();
		for (int i = 0; i < rows.size(); i++) {
			Cell[] cells = (Cell[]) rows.get(i);
			if (column < cells.length) {
				if (select) {
					selectedCells.add(cells[column]);
				} else {
					selectedCells.remove(cells[column]);
				}
			}
		}
		if (repaint) {
			updateAppearance();
		}
	}

	public void clearCellSelection(boolean repaint) {
		selectedCells.clear();
		if (repaint) {
			repaint();
		}
	}

	public void updateAppearance() {
		scalePanel.repaint();
		repaint();
	}

	/**
	 * Shows or hides the given sequences (a Vector of Sequence), or all of them when null.
	 */
	public void setPanelVisibility(Vector which, boolean visible, boolean repaint) {
		Vector changed = (which == null) ? new Vector(sequences) : new Vector(which);
		for (int i = 0; i < changed.size(); i++) {
			Object s = changed.get(i);
			if (visible) {
				hiddenSequences.remove(s);
			} else {
				hiddenSequences.add(s);
				selectedSequences.remove(s);
			}
		}
		selectionChanged();
		updateResidueCount();
		if (repaint) {
			updateAppearance();
		}
	}

	/**
	 * Writes the shown rows as a CLUSTAL alignment; tells the user and returns false when the file
	 * cannot be written.
	 */
	public boolean saveAlignment(File file) {
		Vector rows = getSequences();
		int nameWidth = 10;
		for (int i = 0; i < rows.size(); i++) {
			Cell[] cells = (Cell[]) rows.get(i);
			if (cells.length > 0) {
				nameWidth = Math.max(nameWidth, cells[0].sequence.getName().length() + 6);
			}
		}
		int width = Math.max(10, Math.min(60, MAX_ALN_LINE - nameWidth));
		StringBuffer out = new StringBuffer("CLUSTAL W multiple sequence alignment\n\n\n");
		for (int start = 0; start < residueCount; start += width) {
			for (int i = 0; i < rows.size(); i++) {
				Cell[] cells = (Cell[]) rows.get(i);
				if (cells.length <= start) {
					continue;
				}
				StringBuffer line = new StringBuffer(cells[0].sequence.getName());
				while (line.length() < nameWidth) {
					line.append(' ');
				}
				for (int c = start; c < Math.min(start + width, cells.length); c++) {
					line.append(cells[c].symbol);
				}
				out.append(line).append('\n');
			}
			out.append('\n');
		}
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(out.toString());
			writer.close();
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Unable to save the alignment: " + e, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void updateResidueCount() {
		residueCount = 0;
		Vector rows = getSequences();
		for (int i = 0; i < rows.size(); i++) {
			residueCount = Math.max(residueCount, ((Cell[]) rows.get(i)).length);
		}
		scalePanel.setResidueCount(residueCount);
		updateColumnScrollBar();
		revalidate();
		repaint();
	}

	private int getNameWidth() {
		// the ruler draws its cells from x = 1 after its button
		return 1 + NAME_CELLS * parameters.cellWidth;
	}

	private int getVisibleColumns() {
		return Math.max(1, (getWidth() - getNameWidth()) / parameters.cellWidth);
	}

	private void updateColumnScrollBar() {
		int visible = getVisibleColumns();
		int value = Math.max(0, Math.min(startColumn, residueCount - visible));
		columnScrollBar.setValues(value, visible, 0, Math.max(residueCount, visible));
		columnScrollBar.setBlockIncrement(Math.max(1, visible - 1));
	}

	private void select(int x, int y, boolean add) {
		int row = y / parameters.cellHeight;
		Vector rows = getSequences();
		if (row >= rows.size()) {
			return;
		}
		Cell[] cells = (Cell[]) rows.get(row);
		if (x < getNameWidth()) {
			Sequence s = cells.length > 0 ? cells[0].sequence : null;
			if (s == null) {
				return;
			}
			if (!add) {
				selectedSequences.clear();
				selectedSequences.add(s);
			} else if (!selectedSequences.remove(s)) {
				selectedSequences.add(s);
			}
			selectionChanged();
		} else {
			int column = (x - getNameWidth()) / parameters.cellWidth + startColumn;
			if (column >= cells.length) {
				return;
			}
			if (!add) {
				selectedCells.clear();
				selectedColumns.clear();
				selectedCells.add(cells[column]);
			} else if (!selectedCells.remove(cells[column])) {
				selectedCells.add(cells[column]);
			}
		}
		updateAppearance();
	}

	/** The ruler numbers the residues of the one selected sequence, else the columns. */
	private void selectionChanged() {
		if (selectedSequences.size() == 1) {
			Sequence s = (Sequence) selectedSequences.get(0);
			scalePanel.setSelectedSequence(s, s.getCells());
		} else {
			scalePanel.setSelectedSequence(null, null);
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (parameters.font == null) {
			return;
		}
		g.setFont(parameters.font);
		FontMetrics fm = g.getFontMetrics();
		int cw = parameters.cellWidth;
		int ch = parameters.cellHeight;
		int nameWidth = getNameWidth();
		int stop = startColumn + getVisibleColumns() + 1;
		Rectangle clip = g.getClipBounds();
		Vector rows = getSequences();
		for (int r = 0; r < rows.size(); r++) {
			int y = r * ch;
			if (clip != null && (y + ch < clip.y || y > clip.y + clip.height)) {
				continue;
			}
			Cell[] cells = (Cell[]) rows.get(r);
			int baseline = y + parameters.cellMargin + parameters.fontAscent;
			for (int c = startColumn; c < Math.min(stop, cells.length); c++) {
				int x = nameWidth + (c - startColumn) * cw;
				if (selectedCells.contains(cells[c])) {
					g.setColor(new Color(255, 220, 80));
					g.fillRect(x, y, cw, ch);
				}
				String symbol = cells[c].symbol;
				g.setColor(symbol.equals("-") ? Color.gray : Color.black);
				g.drawString(symbol, x + (cw - fm.stringWidth(symbol)) / 2, baseline);
			}
			Sequence s = cells.length > 0 ? cells[0].sequence : null;
			boolean selected = s != null && selectedSequences.contains(s);
			g.setColor(selected ? new Color(60, 90, 170) : new Color(0.85f, 0.85f, 0.85f));
			g.fillRect(0, y, nameWidth, ch);
			g.setColor(selected ? Color.white : Color.black);
			if (s != null) {
				g.setClip(0, y, nameWidth - 2, ch);
				g.drawString(s.getName(), 3, baseline);
				g.setClip(clip);
			}
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(getNameWidth() + 20 * parameters.cellWidth, Math.max(1, getSequences().size()) * parameters.cellHeight);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return parameters.cellHeight;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return Math.max(parameters.cellHeight, visibleRect.height - parameters.cellHeight);
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
