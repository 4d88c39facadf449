package edu.welsaro.sirius.dialogs.TableImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table of BLAST results from a DataSet. Every model column is kept in columns and columnOrder.
 * The displayed ones are tracked in currentColumns, with their model indices, in view order, in
 * currentIndices.
 */
public class BlastResultPanel extends JPanel {
	private DataSet dataSet;
	private JPanel parentPanel;
	private JScrollPane scrollPane;
	private JScrollBar scrollBar;
	private JViewport vp;
	protected int viewOffset = 0;
	private BlastResultData m_data;
	private ResultTable m_table;
	private int columnCount = 0;
	/**
	 * This hash map stores all the possible columns, keyed by their title.
	 */
	private HashMap columns = new HashMap();
	/**
	 * Stores the current order of the columns in the table
	 */
	private Vector columnOrder = new Vector();
	/**
	 * The columns that are currently being displayed
	 */
	private Vector currentColumns = new Vector();
	/**
	 * This stores how the columns were selected. It makes it easier to add/remove indices from the table when it changes
	 */
	public Vector currentIndices = new Vector();
	/**
	 * The column titles handed to the data model
	 */
	private Vector searchTypes = new Vector();
	/**
	 * Hash map between the Integer lengths of each and their corresponding
	 * column Strings
	 */
	public HashMap columnWidths = new HashMap();
	/**
	 * Hash map between the Integer alignments (LEFT, RIGHT, CENTER) and the
	 * Strings of the columns (i.e., "NAME", "DESCRIPTION")
	 */
	public HashMap columnAlign = new HashMap();
	/**
	 * Vector of the default Strings, in order, for initialization
	 */
	public static Vector defaultColumns = new Vector();
	/**
	 * Preserve the amount of extra blank space that must be left at the bottom
	 * of a window
	 */
	protected int extraHeight = 100;
	protected int tableHeight = 0;
	protected int[] selectedRows = { -1 };
	private JTextField nameField = new JTextField(10);
	private JTextField accessionField = new JTextField(20);
	private JTextField descriptionField = new JTextField(150);
	private JTextField evalueField = new JTextField(10);
	private boolean tooltips = false;
	private String target;
	private HashMap columnRef = new HashMap();
	static {
		defaultColumns.add("Name");
		defaultColumns.add("Accession");
		defaultColumns.add("Description");
		defaultColumns.add("Evalue");

	}

	public BlastResultPanel(JPanel parent, DataSet data) {
		super();

		// Quick checks to make sure we're not grabbing bad things
		this.dataSet = data;

		parentPanel = parent;

		// With no data the constructor returns before any table is built, so m_table and vp stay
		// null.
		if (dataSet == null) {
			System.out.println("No data to display");
			return;
		}

		this.setLayout(new BorderLayout());

		// These titles become the model's column titles. columnWidths, columnAlign and columnRef
		// are looked up by the same strings, so all four must spell them identically.
		searchTypes.add("Name");
		searchTypes.add("Accession");
		searchTypes.add("Description");
		searchTypes.add("Evalue");

		columnWidths.put("Name", new Integer(100));
		columnWidths.put("Accession", new Integer(80));
		columnWidths.put("Description", new Integer(220));
		columnWidths.put("Evalue", new Integer(100));

		columnAlign.put("Name", new Integer(SwingConstants.LEFT));
		columnAlign.put("Accession", new Integer(SwingConstants.CENTER));
		columnAlign.put("Description", new Integer(SwingConstants.LEFT));
		columnAlign.put("Evalue", new Integer(SwingConstants.CENTER));

		columnRef.put("Name", nameField);
		columnRef.put("Accession", accessionField);
		columnRef.put("Description", descriptionField);
		columnRef.put("Evalue", evalueField);

		// Table initialization
		m_data = new BlastResultData(dataSet, searchTypes, columnWidths,
				columnAlign, currentColumns, currentIndices);

		m_table = new ResultTable();
		// Without this, setModel would add every model column. Only the columns added in the loop
		// below are shown.
		m_table.setAutoCreateColumnsFromModel(false);
		m_table.setModel(m_data);
		DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_table.setSelectionModel(selectionModel);

		// Set for row selection
		m_table.setRowSelectionAllowed(true);

		// Set to not autoresize automatically
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		TableCellRenderer renderer = null;
		TableCellEditor editor = null;

		// The count starts at the number of model columns. The ColumnMovementListener is attached
		// only after this loop, so the columns added here are not counted twice.
		columnCount = m_data.m_columns.length;
		for (int k = 0; k < columnCount; k++) {
			TableColumn column = null;

			renderer = new ColorRenderer();
			((ColorRenderer) renderer)
					.setHorizontalAlignment(m_data.m_columns[k].m_alignment);

			column = new TableColumn(k,
					m_data.m_columns[k].m_width,
					renderer, null);
			String tag = m_data.m_columns[k].m_title;
			// The minimum width is the configured width less 10, e.g. 210 for Description's 220.
			// Every model title needs an entry in columnWidths, or unboxing the missing value
			// throws.
			column.setMinWidth((((Integer) columnWidths.get(tag)).intValue())
					- 10);

			String label = m_data.m_columns[k].m_title;
			columns.put(label, column);
			columnOrder.add(label);
			if (defaultColumns.contains(label)) { // Only add columns that we've
				// marked as "default"
				m_table.addColumn(column);
				currentColumns.add(column);
				currentIndices.add(new Integer(k));
			}
		}

		JTableHeader header = m_table.getTableHeader();
		header.setUpdateTableInRealTime(true);
		// Reordering is off, so the view order always matches columnOrder. The field layout below
		// and displayColumn both rely on that.
		header.setReorderingAllowed(false);
		header.addMouseListener(m_data.new ColumnListener(m_table));

		m_table.getColumnModel().addColumnModelListener(
				new ColumnMovementListener());

		m_table.setMinimumWidth(m_table.getSize().width);

		scrollPane = new JScrollPane(m_table);
		scrollBar = scrollPane.getHorizontalScrollBar();
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent ae) {
				// Records the horizontal scroll position.
				viewOffset = ae.getValue();
			}
		});

		// Escape clears the row selection
		m_table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent k) {
				if (k.getKeyCode() == KeyEvent.VK_ESCAPE) {
					m_table.clearSelection();
				}
			}
		});

		setVisible(true);

		vp = scrollPane.getViewport();
		this.add(scrollPane, BorderLayout.CENTER);

		// Lay out the field belonging to each displayed column
		int offset = 43;
		// Fields sit side by side, each 6 wider less than its column and starting where the
		// previous column ends. With Name at 100, its field is 94 wide at x=43 and the next starts
		// at x=143.
		for(int i = 0; i < currentIndices.size(); i++) {
			int currentIndex = (Integer) currentIndices.elementAt(i);
			String title = m_data.m_columns[currentIndex].m_title;
			// View index i is taken to be the column recorded at currentIndices position i.
			TableColumn current = m_table.getColumnModel().getColumn(i);
			if (columnRef.containsKey(title)) {
				JTextField pointer = (JTextField) columnRef.get(title);
				int w = current.getWidth();
				pointer.setLocation(new Point(offset, 10));
				pointer.setPreferredSize(new Dimension(w - 6, 20));
				pointer.setSize(w - 6, 20);
				pointer.setBounds(offset, 10, w - 6, 20);
				pointer.setVisible(true);
				offset += w;
			}
		}

		if (parentPanel != null) {
			// Must come after vp is set, because resizePanel reads the viewport extent.
			resizePanel(parentPanel.getSize());
		}

		this.setVisible(true);

	}
	
	/**
	 * Clears all selected rows from the table
	 */
	public void clearRowSelection() {
		m_table.clearSelection();
	}

	/**
	 * 
	 * @return The number of rows selected in this table
	 */
	public int getSelectedRowCount() {
		return m_table.getSelectedRows().length;
	}

	/**
	 * Gets the selected rows of the table
	 * 
	 * @return The indices of all selected rows
	 */
	public int[] getSelectedRows() {
		return m_table.getSelectedRows();
	}

	/**
	 * Returns the DataBlock shown in the given row
	 * 
	 * @param row
	 *            The row for which to return a DataBlock
	 * @return the DataBlock of that row
	 */
	public DataBlock getDataBlock(int row) {
		return m_data.getDataBlock(row);
	}

	/**
	 * Shows or hides a column. The columns go in the order that they are
	 * added.
	 * 
	 * @param title
	 *            the column to be made (in)visible
	 * @param show
	 *            if the column is visible or not
	 */
	public void displayColumn(String title, boolean show) {
		// All displayed columns are removed, then re-added in columnOrder order. A column shown
		// again therefore returns to its original place rather than the end.
		TableColumnModel model = m_table.getColumnModel();
		for (int k = 0; k < currentColumns.size(); k++) {
			TableColumn c = (TableColumn) currentColumns.elementAt(k);
			model.removeColumn(c);
		} 

		currentIndices.clear();
		
		for (int k = 0; k < columnOrder.size(); k++) {
			String cTitle = (String) columnOrder.elementAt(k);
			TableColumn c = (TableColumn) columns.get(cTitle);
			if (cTitle.equals(title)) {
				if (show) {
					currentColumns.add(c);					
					currentIndices.add(new Integer(k));
					model.addColumn(c);
					// The header goes back to the model's name, except on the current sort column,
					// whose header is left alone.
					if(m_data.getSortColumn() != k) {
						c.setHeaderValue(m_data.getColumnName(c.getModelIndex()));
					}
				} else {
					currentColumns.remove(c);
				}
			} else {
				if (currentColumns.contains(c)) {
					model.addColumn(c);
					currentIndices.add(new Integer(k));
				}
			}
			// A whole-table TableModelEvent clears the selection, so the selected rows are saved
			// first and reselected afterwards.
			int[] rows = m_table.getSelectedRows();
			m_table.tableChanged(new TableModelEvent(m_data));
			m_table.getTableHeader().repaint();
			m_table.repaint();
			for (int i = 0; i < rows.length; i++) {
				m_table.addRowSelectionInterval(rows[i], rows[i]);
			}
		}
	}

	/**
	 * Returns how many columns actually exist
	 * 
	 * @return the column count
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Listen for a column addition, to make sure I have a new column
	 * 
	 */
	class ColumnMovementListener implements TableColumnModelListener {
		public void columnAdded(TableColumnModelEvent e) {
			// Adds and removes cancel out during displayColumn. The count is the model's column
			// total plus net changes made after construction.
			columnCount++;
		}

		public void columnRemoved(TableColumnModelEvent e) {
			columnCount--;
		}

		public void columnMarginChanged(ChangeEvent e) {
		}

		public void columnMoved(TableColumnModelEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	}

	/**
	 * Resizes the panel for better visual effects. Basically this makes sure
	 * that we always have enough rows to show that we can scroll a little bit
	 * below the last element of the panel
	 * 
	 * @param size
	 *            The new size of the parent object
	 */
	public void resizePanel(Dimension size) {
		// Pads the table with blank rows so it fills the parent's height less extraHeight, or
		// strips blanks when it is too tall.
		tableHeight = m_table.getPreferredSize().height;
		int factor = extraHeight;

		// Keeps some extra space for the scroll bars
		Dimension extent = vp.getExtentSize();
		// When the table is wider than the viewport, 15 more is reserved for the horizontal scroll
		// bar.
		if (extent.width < m_table.getPreferredSize().width) {
			factor += 15;
		}
		int height = size.height - factor;

		if (height > tableHeight) {
			// If we need more rows
			int rows = ((height - tableHeight) / (m_table.getRowHeight())) + 2;
			for (int i = 0; i < rows; i++)
				m_data.insertBlankRow();

			m_table.revalidate();
			tableHeight = m_table.getSize().height;
			m_table.tableChanged(new TableModelEvent(m_data));
			scrollPane
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			m_table.repaint();
		} else {
			int blanks = m_data.getBlankRowCount();
			int rows = (tableHeight - height) / (m_table.getRowHeight());

			// Only blank rows are removed, never more than exist, so data rows are never dropped.
			for (int i = 0; i < rows && i < blanks; i++)
				m_data.removeBlankRow();

			if (m_data.getBlankRowCount() == 0) {
				scrollPane
						.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			}

			tableHeight = m_table.getSize().height;
			m_table.tableChanged(new TableModelEvent(m_data));
			m_table.repaint();

		}
	}

	/**
	 * Clears the row selection of the table
	 * 
	 * @param nRow
	 *            Row that was clicked
	 */
	public void processClick(int nRow) {
		// The clicked row is ignored; every selection is cleared.
		m_table.clearSelection();
	}

	/**
	 * Turns tooltips for truncated cell contents on or off
	 * 
	 * @param enable
	 *            whether tooltips are shown
	 */
	public void enableTooltips(boolean enable) {
		tooltips = enable;
	}

	/**
	 * This code handles all the color management functions for the particular
	 * row supplied.
	 */
	class ColorRenderer extends JLabel implements TableCellRenderer {
		private int type = 2;
		protected String tooltip = null;
		protected Graphics2D g = null;
		protected FontMetrics fm = null;

		public ColorRenderer() {
			setOpaque(true);
			// The 1x1 image only supplies a Graphics for font measurement while the label is not
			// on screen.
			BufferedImage m_image = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_RGB);
			g = m_image.createGraphics();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			if (isSelected) {
				this.setBackground(new Color(120, 120, 255));
			} else if (row % 2 == 0) {
				if (type == 1) {
					this.setBackground(new Color(210, 220, 255));
				} else if (type == 0) {
					this.setBackground(new Color(225, 225, 180));
				} else if (type == 2) {
					this.setBackground(new Color(210, 230, 230));
				} else {
					this.setBackground(new Color(220, 220, 220));
				}
			} else {
				this.setBackground(Color.white);
			}
			this.setFont(new Font("Dialog", Font.PLAIN, 12));

			if (value == null) {
				value = "null";
			}

			this.setText(" " + value.toString() + " ");
			
			if (tooltips) {
				int columnWidth = table.getColumnModel().getColumn(column)
						.getWidth();
				g.setFont(table.getFont());
				fm = g.getFontMetrics();
				// Text width is inflated by 10% before comparing. 100 of text counts as 110, so a
				// 105 column gets a tooltip. The table's font is measured, not the label's
				// 12-point Dialog.
				int stringWidth = (int) (fm.stringWidth(value.toString()) * 1.1);
				if (stringWidth > columnWidth) {
					// Escape the cell text so it is shown literally in the HTML tooltip
					String escaped = value.toString().replace("&", "&amp;")
							.replace("<", "&lt;").replace(">", "&gt;");
					tooltip = "<html><body>&nbsp " + escaped
							+ "&nbsp</html>";
				} else {
					tooltip = null;
				}
			} else {
				tooltip = null;
			}

			return this;
		}

		@Override
		public String getToolTipText() {
			// JTable prepares this renderer for the cell under the mouse before asking for its
			// tooltip, so this is that cell's value.
			return tooltip;
		}
	}
}
