/*
 * Shows a DataSet as a JTable over a ResultData model, with a strip of filter text fields laid out
 * under the visible columns and a way to print the rows as rendered page images. Each key release
 * in a filter field runs processField, which tests every line with testLine, tells the model which
 * lines to show, reports the hit count to the owning window, resorts, and then calls resizePanel
 * to pad the view with blank rows. Horizontal scrolling and column resizing both call
 * paintFilterPanel, which uses viewOffset to keep each field under its column. The lists
 * currentColumns and currentIndices are handed to ResultData and are rebuilt by displayColumn.
 */
package edu.welsaro.sirius.dialogs.TableImpl;

import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.util.PagePrintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
 * The result panel displays the results of a search into data table.
 */
public class ResultPanel extends JPanel {
  /**
   * The table type picks the even-row tint in ColorRenderer, and NAVIGATION_TABLE also skips
   * building the filter panel.
   */
  public static final int SEARCH_TABLE = 0;
  public static final int PATTERN_TABLE = 1;
  public static final int NAVIGATION_TABLE = 2;

  // The table type.
  private int tableType = SEARCH_TABLE;

  // The structure containing all infos relative to the data.
  private DataSet dataSet = null;

  // GUI objects used.
  private JFrame parentFrame = null;
  /**
   * Each constructor sets only one of parentFrame and parentDialog, and later code tests
   * parentFrame for null to choose between them. The owner must also implement
   * ResultPanelCallable, because processField casts it to report hits.
   */
  private JDialog parentDialog = null;
  private JScrollPane scrollPane = null;
  private JScrollBar scrollBar = null;
  /**
   * Viewport of the scroll pane; resizePanel compares its extent width with the table's preferred
   * width.
   */
  private JViewport vp = null;
  /**
   * Current horizontal scroll value; paintFilterPanel subtracts it from every x position so the
   * fields stay aligned with the scrolled columns.
   */
  protected int viewOffset = 0;
  /**
   * Uses a null layout (set in initialize), so every child is placed by explicit bounds.
   */
  private JPanel filterPanel = new JPanel(); // Filter dialog text fields.

  // The data and table contained in the result panel.
  private ResultData m_data = null;
  private ResultTable m_table = null;

  // Keep track of the number of columns.
  private int columnCount = 0;

  // The mapping that links column title with column reference in the table.
  private HashMap columns = new HashMap();

  // The order of columns that cannot be changed by user.
  private Vector columnOrder = new Vector();

  // The current columns in the table in the current order.
  private Vector currentColumns = new Vector();

  // The model indices of the current columns.
  public Vector currentIndices = new Vector();

  // The columns names used as search criteria.
  private Vector searchTypes = new Vector();

  // The default column widths for all available columns.
  public HashMap columnWidths = new HashMap();

  // The default column alignments for all available columns.
  public HashMap columnAlign = new HashMap();

  // The column that displays the informative link info action.
  private TableColumn infoColumn = null;

  // The column that displays the checkbox select action.
  private TableColumn checkColumn = null;

  // The default columns that will be rendered on the panel.
  public Vector defaultColumns = new Vector();

  {
    defaultColumns.add("Entry ID");
    defaultColumns.add("Name");
    defaultColumns.add("Description");
  }

  // Keep track of result table extra height compared with the parent object.
  protected int extraHeight = 100;

  // The result table content extra height.
  protected int tableHeight = 0;

  // Hold the row that has been specifically selected.
  protected int[] selectedRows = {-1};

  // Memorize the parent.
  protected Manager parent = null; // This reference is not used.

  // Declare the filters labels and fields.
  private JLabel filterLabel = new JLabel("Filter:");
  /**
   * One filter field per filterable column, linked to the column title through columnRef; the
   * sizes given here are replaced by the explicit bounds set during layout.
   */
  private JTextField idField = new JTextField(10);
  private JTextField nameField = new JTextField(20);
  private JTextField infoField = new JTextField(30);
  private JButton clearButton = new JButton("Clear");

  // The book and pageformat used for printing.
  private Book book = null;
  /**
   * Starts as the printer's default page turned to landscape; printSetupHandler may replace it,
   * and printData lays out pages with it.
   */
  public PageFormat mPageFormat = null;

  /**
   * Read by ColorRenderer on every cell paint to decide whether to build a tooltip.
   */
  private boolean tooltips = false; // Tooltip display mode flag.
  private boolean commonSelection = false; // Common selection flag.

  private String target = null;
  /**
   * Passed to ResultData; when it is non-null the table switches to single-row selection.
   */
  private HashMap replacement = null;

  /**
   * Maps a column title to its filter field; columns with no entry get no field in the filter
   * panel.
   */
  private HashMap columnRef = new HashMap();

  /**
   * Owner is a frame. The fields are set before initialize runs, because initialize reads all of
   * them.
   */
  public ResultPanel(JFrame frame, DataSet data, Manager parent, int type) {
    this.parentFrame = frame;
    this.dataSet = data;
    this.parent = parent;
    this.tableType = type;
    initialize();
  }

  /**
   * Owner is a dialog. The extra 40 pixels raise extraHeight to 140, so resizePanel reserves more
   * height and adds fewer blank rows than it would for a frame.
   */
  public ResultPanel(JDialog dialog, DataSet data, Manager parent, int type) {
    this.parentDialog = dialog;
    this.dataSet = data;
    this.parent = parent;
    this.tableType = type;

    extraHeight += 40;
    
    initialize();
  }

  /**
   * Like the dialog constructor, but a non-null columns list replaces the default visible titles,
   * and replacement is handed on to the model.
   */
  public ResultPanel(JDialog dialog, DataSet data, Manager parent, int type,
                     Vector columns, HashMap replacement) {
    this.parentDialog = dialog;
    this.dataSet = data;
    this.parent = parent;
    this.tableType = type;
    this.replacement = replacement;
    this.extraHeight += 40;
    if (columns != null)
      this.defaultColumns = columns;
    initialize();
  }

  /**
   * Builds the model, the columns, the scroll pane and the filter strip, then sizes the panel.
   * With no data set it returns at once, leaving m_table, m_data and vp null.
   */
  private void initialize() {

    if (dataSet == null) return;

    setLayout(new BorderLayout());

    // Fill in available search types and widths.
    searchTypes.add("Entry ID");
    searchTypes.add("Name");
    searchTypes.add("Description");


    // These widths feed the model and also set each column's minimum width to the default minus
    // 10, for example 210 for Description. Every model column title therefore needs an entry here,
    // because that step unboxes the value.
    columnWidths.put("Entry ID", new Integer(80));
    columnWidths.put("Name", new Integer(60));
    columnWidths.put("Description", new Integer(220));

    columnAlign.put("Entry ID", new Integer(SwingConstants.LEFT));
    columnAlign.put("Name", new Integer(SwingConstants.LEFT));
    columnAlign.put("Description", new Integer(SwingConstants.LEFT));


    columnRef.put("Entry ID", idField);
    columnRef.put("Name", nameField);
    columnRef.put("Description", infoField);

    // Create the two-dimension table data matrix.
    m_data = new ResultData(dataSet, searchTypes, columnWidths, columnAlign,
                            currentColumns, currentIndices, replacement);

    // The model is attached after the listeners, and columns are then added by hand in the loop
    // below.
    m_table = new ResultTable();

    m_table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e)  {

        char key = e.getKeyChar();

        // 'f' asks for a prefix and selects the first shown row whose description starts with it,
        // case-sensitive.
        if (key =='f') {

          String input = (String) JOptionPane.showInputDialog(null,
              "Enter search string",
              "Entry search",
              JOptionPane.INFORMATION_MESSAGE,
              null,
              null,
              "");

          // The dialog was cancelled.
          if (input == null)
            return;

          // Only the first getSubsetRowCount rows are searched. The match is added to the
          // selection rather than replacing it, so the selection model's mode decides whether
          // earlier rows stay selected.
          for (int i = 0; i < m_data.getSubsetRowCount(); i++) {

            if (m_data.getValueAt(i, ResultData.COL_DESCRIPTION).toString().startsWith(input)) {
              m_table.addRowSelectionInterval(i, i);

              break;
            }

          }

          m_table.revalidate();
          m_table.repaint();

          return;
        }

      }
    });


    // Turned off so setModel does not create a column for every model field; only the columns
    // added explicitly below appear, which keeps hidden columns out of view.
    m_table.setAutoCreateColumnsFromModel(false);

    // Initialize the ResultTable.
    m_table.setModel(m_data);

    // With no replacement map the user may select one contiguous block of rows; with a replacement
    // map, only one row.
    javax.swing.DefaultListSelectionModel selectionModel = new
        javax.swing.DefaultListSelectionModel();

    if (replacement == null)
      selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    else
      selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    m_table.setSelectionModel(selectionModel);

    m_table.setRowSelectionAllowed(true);
    m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    TableCellRenderer renderer = null;
    TableCellEditor editor = null;

    // Starts as the number of model columns. The listener is attached only after this loop, so the
    // initial additions leave the count unchanged; later add and remove events adjust it.
    columnCount = m_data.m_columns.length;

    // Add columns to the table from the table model.
    for (int k = 0; k < columnCount; k++) {

      TableColumn column = null;

      // Each column gets its own renderer instance, because the horizontal alignment is stored in
      // the renderer itself.
      renderer = new ColorRenderer(this.tableType);

      ((ColorRenderer) renderer).setHorizontalAlignment(
          m_data.m_columns[k].m_alignment);

      // The column is bound to model index k, with the model's width and no editor. Its header
      // value is empty at this point, and JTable.addColumn fills it with the model column name.
      column = new TableColumn(k, m_data.m_columns[k].m_width, renderer,
                               null);

      String tag = m_data.m_columns[k].m_title;
      column.setMinWidth(((Integer) columnWidths.get(tag)).intValue() - 10);
      String label = m_data.m_columns[k].m_title;
      columns.put(label, column);
      columnOrder.add(label);

      // A column is visible when its title is in defaultColumns. Visible columns are recorded in
      // model order, both as objects and as model indices.
      if (defaultColumns.contains(label) || infoColumn == column ||
          checkColumn == column) {

        m_table.addColumn(column);
        currentColumns.add(column);
        currentIndices.add(new Integer(k));

      }

    }

    // Allow for changing column order feature: disable now.
    JTableHeader header = m_table.getTableHeader();
    // Reordering is disabled because paintFilterPanel pairs the i-th entry of currentIndices with
    // view column i. A column dragged by the user would put the filter fields under the wrong
    // columns.
    header.setUpdateTableInRealTime(true);
    header.setReorderingAllowed(false);

    m_table.getColumnModel().addColumnModelListener(new
        ColumnMovementListener());

    m_table.setMinimumWidth(m_table.getSize().width);

    scrollPane = new JScrollPane(m_table);

    // Every change of the horizontal scrollbar value shifts the filter strip by storing the new
    // offset and redrawing the fields.
    scrollBar = scrollPane.getHorizontalScrollBar();

    // Add a listener on table scrolling to reposition filter panel fields.
    scrollBar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent ae) {
        viewOffset = ae.getValue();
        paintFilterPanel();
      }
    });

    // Add some keys to the Table.
    m_table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {

        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          m_table.clearSelection();
          return;
        }

      }
    });

    // Default orientation is landscape.
    PrinterJob pj = PrinterJob.getPrinterJob();
    mPageFormat = pj.defaultPage();
    mPageFormat.setOrientation(PageFormat.LANDSCAPE);
    pj = null;


    setVisible(true);

    vp = scrollPane.getViewport();

    add(scrollPane, BorderLayout.CENTER);

    // The strip is 35 pixels high and as wide as the owner window, with children placed at fixed
    // coordinates.
    if (tableType != NAVIGATION_TABLE) {
      filterPanel.setLayout(null);

      if (parentFrame != null) {
        filterPanel.setPreferredSize(new Dimension(parentFrame.getSize().width,
            35));
        filterPanel.setSize(parentFrame.getSize().width, 35);

      }
      else {
        filterPanel.setPreferredSize(new Dimension(parentDialog.getSize().width,
            35));
        filterPanel.setSize(parentDialog.getSize().width, 35);
      }

      filterPanel.setVisible(true);
      filterLabel.setLocation(new Point(3, 10));
      filterLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
      filterLabel.setPreferredSize(new Dimension(40, 20));
      filterLabel.setBounds(3, 10, 40, 20);
      filterLabel.setVisible(true);

      filterPanel.add(filterLabel);
      clearButton.setMargin(new Insets(0, 1, 0, 1));
      clearButton.setFont(new Font("Dialog", Font.PLAIN, 10));

      addFieldListeners();

      // The first field starts at x=43, which is the label's x of 3 plus its width of 40. Each
      // field is 6 pixels narrower than its column, and offset advances by the full column width.
      // For example, an 80-wide first column gives a 74-wide field at 43, and the next field
      // starts at 123.
      int offset = 43;

      for (int i = 0; i < currentIndices.size(); i++) {

        int currentIndex = ((Integer) currentIndices.elementAt(i)).intValue();
        String title = m_data.m_columns[currentIndex].m_title;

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
          filterPanel.add(pointer);

        }

        // A column titled Clear gets the clear button. The button is added only when the owner is
        // a frame; paintFilterPanel's test on parentDialog == null gives the same result, since
        // only one owner is set.
        if (title.equals("Clear")) {
          int w = current.getWidth();
          clearButton.setLocation(new Point(offset, 5));
          clearButton.setPreferredSize(new Dimension(w + 10, 20));
          clearButton.setBounds(offset, 10, w + 10, 20);
          clearButton.setVisible(true);

          if (parentFrame != null)
            filterPanel.add(clearButton);

        }

      }

      add(filterPanel, BorderLayout.SOUTH);
    }
    else {
      // No filter panel, so the table height is decreased.
      extraHeight -= 35;
    }

    // Sizing to the owner window also inserts the initial blank padding rows.
    if (parentFrame != null)
      resizePanel(parentFrame.getSize());
    else if (parentDialog != null)
      resizePanel(parentDialog.getSize());
    else
      getSize();

    setVisible(true);

  }

  /**
   * Sets the model's own selected flag on the line, which ColorRenderer paints in red text. This
   * flag is separate from the JTable row selection.
   */
  public void setSelection(boolean selected, int row) {
    LineData line = m_data.getRow(row);
    line.selected = selected;

    repaint();
  }

  public void clearRowSelection() {
    m_table.clearSelection();
  }

  public int getSelectedRowCount() {
    return m_table.getSelectedRows().length;
  }

  public int[] getSelectedRows() {
    return m_table.getSelectedRows();
  }

  /**
   * Removes every visible column, then re-adds them in columnOrder order, so visible columns
   * always appear in model order whatever order they were shown in. Because columnOrder follows
   * model order, position k is also the model index pushed into currentIndices.
   */
  public void displayColumn(String title, boolean show) {

    // Update main table.
    TableColumnModel model = m_table.getColumnModel();
    TableColumn c;

    for (int k = 0; k < currentColumns.size(); k++) {
      c = (TableColumn) currentColumns.elementAt(k);
      model.removeColumn(c);
    }

    currentIndices.clear();

    for (int k = 0; k < columnOrder.size(); k++) {
      String cTitle = (String) columnOrder.elementAt(k);
      c = (TableColumn) columns.get(cTitle);

      // Only the requested title changes state; every other column keeps its current visibility
      // through its membership in currentColumns.
      if (cTitle.equals(title)) {

        if (show) {
          currentColumns.add(c);
          currentIndices.add(new Integer(k));

          model.addColumn(c);

          // If the column is not used to sort data,
          // reset default header name.
          if (m_data.getSortColumn() != k)
            c.setHeaderValue(m_data.getColumnName(c.getModelIndex()));

        }
        else {
          // The column is already out of the column model and is now dropped from currentColumns,
          // so it stays hidden.
          currentColumns.remove(c);
        }

      }
      else if (currentColumns.contains(c)) {
        model.addColumn(c);
        currentIndices.add(new Integer(k));
      }


      // Selected rows are saved and restored around each model-change event because a whole-table
      // update makes JTable clear its selection. This refresh runs once per title, inside the
      // loop.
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
   * Reflects column additions and removals seen by ColumnMovementListener since construction.
   */
  public int getColumnCount() {
    return columnCount;
  }

  /**
   * Keeps columnCount in step with the column model, and redraws the filter strip when column
   * widths change.
   */
  class ColumnMovementListener
      implements TableColumnModelListener {
    public void columnAdded(TableColumnModelEvent e) {
      columnCount++;
    }

    public void columnRemoved(TableColumnModelEvent e) {
      columnCount--;
    }

    public void columnMarginChanged(ChangeEvent e) {
      paintFilterPanel();
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
  }

  /**
   * Rebuilds the strip from scratch so that fields for hidden columns disappear and the remaining
   * fields follow the current widths and scroll position. With viewOffset 50, the label lands at
   * x=-47 and the first field at x=-7, partly scrolled out of view. Because of the null layout,
   * the bounds set here are what count, not the preferred size.
   */
  private void paintFilterPanel() {

    filterPanel.removeAll();

    int offset = 3 - viewOffset;

    filterLabel.setLocation(new Point(offset, 10));
    filterLabel.setPreferredSize(new Dimension(40, 20));
    filterLabel.setBounds(offset, 10, 40, 20);
    filterLabel.setVisible(true);
    filterPanel.add(filterLabel);

    offset += 40;

    for (int i = 0; i < currentIndices.size(); i++) {

      int currentIndex = ((Integer) currentIndices.elementAt(i)).intValue();
      String title = m_data.m_columns[currentIndex].m_title;

      TableColumn current = m_table.getColumnModel().getColumn(i);

      if (columnRef.containsKey(title)) {

        JTextField pointer = (JTextField) columnRef.get(title);

        int w = current.getWidth();
        pointer.setLocation(new Point(offset, 10));
        pointer.setPreferredSize(new Dimension(w - 4, 20));
        pointer.setSize(w - 6, 20);
        pointer.setBounds(offset, 10, w - 6, 20);
        pointer.setVisible(true);
        offset += w;

        filterPanel.add(pointer);

      }

      if (title.equals("Clear")) {
        int w = current.getWidth();
        clearButton.setLocation(new Point(offset, 10));
        clearButton.setPreferredSize(new Dimension(w, 20));
        clearButton.setBounds(offset, 10, w, 20);
        clearButton.setVisible(true);

        if (parentDialog == null)
          filterPanel.add(clearButton);

      }
    }

    filterPanel.repaint();

  }

  /**
   * Pads the model with blank rows so the striped background fills the visible area, and removes
   * padding again when space shrinks. For a frame owner with the filter strip, extraHeight is 100,
   * plus 15 when the table is wider than the viewport. With a 600-pixel window, that leaves 485.
   * With a table height of 300 and a row height of 16, the method inserts 185/16+2 = 13 blank
   * rows.
   */
  public void resizePanel(Dimension size) {

    tableHeight = m_table.getPreferredSize().height;

    int factor = extraHeight;

    // Check viewport size compared to the table one.

    Dimension extent = vp.getExtentSize();

    if (extent.width < m_table.getPreferredSize().width)
    // If so, add the horizontal scrollbar height.
      factor += 15;

    // A priori height reservation for other components.
    int height = size.height - factor;

    if (height > tableHeight) {
      int rows = (height - tableHeight) / m_table.getRowHeight() + 2;

      for (int i = 0; i < rows; i++) {
        m_data.insertBlankRow();
      }

      m_table.revalidate();

      tableHeight = m_table.getSize().height;
      m_table.tableChanged(new TableModelEvent(m_data));

      // Blank rows fill the view, so hide the vertical scrollbar.
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.
                                            VERTICAL_SCROLLBAR_NEVER);

      m_table.repaint();

    }
    else {
      // Removes (tableHeight - height) / rowHeight blank rows but never more than the model holds.
      // Real rows are never removed here, and the vertical scrollbar returns only once no padding
      // is left.
      int blanks = m_data.getBlankRowCount();
      int rows = (tableHeight - height) / m_table.getRowHeight();

      for (int i = 0; i < rows && i < blanks; i++) // Should not remove blank more than there is.
        m_data.removeBlankRow();

      if (m_data.getBlankRowCount() == 0) {
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.
                                              VERTICAL_SCROLLBAR_AS_NEEDED);
      }

      tableHeight = m_table.getSize().height;
      m_table.tableChanged(new TableModelEvent(m_data));

      m_table.repaint();

    }

  }

  /**
   * Applies each filter only when its column is visible, so a hidden column's field has no effect.
   * An empty ID or name field places no constraint on that column.
   */
  private boolean testLine(LineData line) {

    String idContent = line.id;
    String nameContent = line.name;
    String infoContent = line.description;

    // Column #1 is the ID one...
    if (currentIndices.contains(new Integer(ResultData.COL_ID))) {

      String id = idField.getText().toUpperCase();

      if ((id.length() != 0)) {

        // Builds a copy of the ID without leading zeros, so a filter of 42 matches 00042 through
        // the stripped copy. An all-zero ID gives an empty copy, which a non-empty filter never
        // matches.
        char[] set = idContent.toCharArray();

        StringBuffer buffer = new StringBuffer();

        boolean past = false;

        for (int i = 0; i < set.length; i++) {

          if (!past) {
            if (set[i] != '0') {
              past = true;
              buffer.append(set[i]);
            }

          }
          else {
            buffer.append(set[i]);
          }

        }

        String alt = buffer.toString();

        if (!idContent.startsWith(id) && !alt.startsWith(id)) { // TODO Here replace startsWith() by something more powerful !
          return false;
        }

      }

    }

    // Column #2 is the Name one...
    if (currentIndices.contains(new Integer(ResultData.COL_NAME))) {
      String name = nameField.getText();

      // The name match is a case-insensitive substring test. A line with no name, or a name
      // starting with the literal text null, is rejected whenever the field holds text.
      if (!name.equals("")) {

        if (nameContent == null)
          return false;

        if (nameContent.toUpperCase().indexOf(name.toUpperCase()) == -1)
          return false;
        if (nameContent.startsWith("null"))
          return false;
      }

    }

    // Column #3 is the Description one...
    if (currentIndices.contains(new Integer(ResultData.COL_DESCRIPTION))) {

      // Both branches perform a case-insensitive substring test on the description. An empty field
      // matches every line, since indexOf of an empty string is 0.
      String info = infoField.getText();

      if (info.equals("null")) {
        if (infoContent.toUpperCase().indexOf(info.toUpperCase()) == -1)
          return false;
      }
      else {
        if (infoContent.toUpperCase().indexOf(info.toUpperCase()) == -1)
          return false;
      }

    }

    return true;
  }

  /**
   * Every line in the full data set is tested, not just the shown ones, so narrowing a filter can
   * bring hidden lines back. Shown lines receive consecutive positions 0, 1, 2 and so on in their
   * original order, and the final position count is the hit count sent to the owner. After that
   * the model is resorted and the blank padding is recomputed for the new row count.
   */
  private void processField() {

    HashMap rows = new HashMap();

    Vector order = new Vector(); // Need to remember proper rows order.

    for (int i = 0; i < m_data.getFullRowCount(); i++) { // Go through entire table, not just shown lines.

      LineData line = m_data.getRow(i);

      if (testLine(line)) {
        rows.put(line, new Boolean(true));
        order.add(line);

      }
      else {
        rows.put(line, new Boolean(false));
        order.add(line);
      }

    }

    int index = 0;

    for (int j = 0; j < order.size(); j++) {

      LineData d = (LineData) order.elementAt(j);

      boolean shown = ((Boolean) rows.get(d)).booleanValue();

      if (shown) {
        m_data.displayLine(d, index);
        index++;
      }
      else {
        m_data.hideLine(d);
      }

    }

    if (parentFrame != null)
      ((ResultPanelCallable) parentFrame).setNumberOfHits(index);
    else
      ((ResultPanelCallable) parentDialog).setNumberOfHits(index);

    m_data.resort();

    if (parentFrame != null)
      resizePanel(parentFrame.getSize());
    else
      resizePanel(parentDialog.getSize());

    m_table.tableChanged(new TableModelEvent(m_data));
    m_table.repaint();
  }

  /**
   * Listens for key release, not key press, so the field's text already includes the typed
   * character when filtering runs.
   */
  private void addFieldListeners() {

    idField.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        processField();
      }
    });

    nameField.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        processField();
      }
    });

    infoField.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        processField();
      }
    });
  }

  /**
   * The row number is not read; the method only drops the table selection and repaints.
   */
  public void processClick(int nRow) {
    m_table.clearSelection();
    m_table.repaint();
  }

  /**
   * Runs the page dialog on a new thread and returns immediately. When the user closes the dialog,
   * mPageFormat gets its result, which is the unchanged format if the user cancelled.
   */
  public void printSetupHandler() {

    Thread t = new Thread() {
      public void run() {
        PrinterJob pj = PrinterJob.getPrinterJob();
        mPageFormat = pj.pageDialog(mPageFormat);
      }
    };

    t.start();

  }

  /**
   * Draws the table into RGB images 1.7 times the imageable size of the page, one image per page.
   * Each image is wrapped in a PagePrintable and appended to a Book, which is then printed. The
   * wait cursor stays on until printing ends or the print dialog is cancelled.
   */
  public void printData() {

    PrinterJob pj = PrinterJob.getPrinterJob();

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Construct the table matrix.
    book = new Book();

    int pageWidth = 0;
    int pageHeight = 0;

    // PageFormat already reports imageable width and height for the current orientation, so both
    // branches read the same getters.
    if (mPageFormat.getOrientation() == PageFormat.PORTRAIT) {
      pageWidth = (int) mPageFormat.getImageableWidth();
      pageHeight = (int) mPageFormat.getImageableHeight();
    }
    else {
      pageWidth = (int) mPageFormat.getImageableWidth();
      pageHeight = (int) mPageFormat.getImageableHeight();
    }

    boolean newPage = true;

    BufferedImage m_image = null;
    Graphics2D g = null;
    FontMetrics fm = null;

    int y = 20;

    // For example, a 648 by 468 imageable area gives a 1101 by 795 image.
    int imageWidth = (int) (pageWidth * 1.7);
    int imageHeight = (int) (pageHeight * 1.7);

    int nRow = 0;

    do {

      if (newPage) {

        m_image = new BufferedImage(imageWidth, imageHeight,
                                    BufferedImage.TYPE_INT_RGB);

        g = m_image.createGraphics();

        newPage = false;
        g.setColor(Color.white);
        g.fillRect(0, 0, imageWidth, imageHeight);
        g.setColor(Color.black);

        Font headerFont = m_table.getFont().deriveFont(Font.BOLD);

        g.setFont(headerFont);
        fm = g.getFontMetrics();

        TableColumnModel colModel = m_table.getColumnModel();
        int nColumns = colModel.getColumnCount();
        int[] columnX = new int[nColumns];

        // Header titles are placed from x=5, each column starting where the previous one ends.
        // Placement stops at the first column that would cross the image's right edge.
        columnX[0] = 5;

        int h = fm.getAscent();
        y += h; // leave room for header

        for (int nCol = 0; nCol < nColumns; nCol++) {

          TableColumn tk = colModel.getColumn(nCol);
          int width = tk.getWidth();

          if (columnX[nCol] + width > imageWidth) {

            nColumns = nCol;
            break;

          }

          if (nCol + 1 < nColumns)
            columnX[nCol + 1] = columnX[nCol] + width;

          // The identifier falls back to the header value, which JTable.addColumn filled with the
          // model column name.
          String title = (String) tk.getIdentifier();
          g.drawString(title, columnX[nCol], y);

        }

        // Leaves a gap of two header-font ascents between the header and the first row.
        y += 2 * h;

      }

      g.setFont(m_table.getFont());
      fm = g.getFontMetrics();

      int h = fm.getHeight();
      int lineX = 5;

      // Row cells walk every column in the view, using each column's model index to fetch the
      // value, and advance by the column width.
      for (int nCol = 0; nCol < m_table.getColumnCount(); nCol++) {

        TableColumn tk = m_table.getColumnModel().getColumn(nCol);
        int width = tk.getWidth();
        int col = m_table.getColumnModel().getColumn(nCol).getModelIndex();
        Object obj = m_data.getValueAt(nRow, col);
        String str = null;

        if (obj == null)
          str = "null";
        else
          str = obj.toString();

        int w = fm.stringWidth(str);

        // Text too wide for its cell is drawn in full, and then a white rectangle covers
        // everything from 7 pixels before the cell's right edge onward. For a 100-wide cell at
        // x=5, the cover starts at x=98.
        if (w > width - 5) {
          g.drawString(str, lineX, y);

          g.setColor(Color.white);
          g.fillRect(lineX + width - 7, y - h, w, h + 2);
          g.setColor(Color.black);
        }
        else
          g.drawString(str, lineX, y);

        lineX += width;
      } // for each column

      y += h;

      // The row is drawn before this check, so the page closes after the row that passed the
      // bottom of the image. The next page starts again at y=20 with a repeated header.
      if (y > imageHeight) { // Next page.

        PagePrintable p = new PagePrintable(m_image, pageWidth, pageHeight,
            imageWidth,
            imageHeight);

        book.append(p, mPageFormat); // One more finished page then.

        m_image = new BufferedImage(imageWidth, imageHeight,
                                    BufferedImage.TYPE_INT_RGB);

        g = m_image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);

        newPage = false;
        g.setColor(Color.white);
        g.fillRect(0, 0, imageWidth, imageHeight);
        y = 20;
        g.setColor(Color.black);

        Font headerFont = m_table.getFont().deriveFont(Font.BOLD);

        g.setFont(headerFont);
        fm = g.getFontMetrics();

        TableColumnModel colModel = m_table.getColumnModel();
        int nColumns = colModel.getColumnCount();
        int[] columnX = new int[nColumns];

        columnX[0] = 5;

        y += fm.getAscent(); // leave room for header

        for (int nCol = 0; nCol < nColumns; nCol++) {

          TableColumn tk = colModel.getColumn(nCol);
          int width = tk.getWidth();

          if (columnX[nCol] + width > imageWidth) {
            nColumns = nCol;
            break;
          }

          if (nCol + 1 < nColumns)
            columnX[nCol + 1] = columnX[nCol] + width;

          String title = (String) tk.getIdentifier();
          g.drawString(title, columnX[nCol], y);

        }

        y += h;
      }

      nRow++;
      
    } while (nRow <= m_table.getRowCount() - 1);

    // Set last image in the pagebook.

    PagePrintable p = new PagePrintable(m_image, pageWidth, pageHeight,
                                        imageWidth, imageHeight);

    book.append(p, mPageFormat);
    pj.setPageable(book);

    // Print the book.

    if (pj.printDialog()) {
      try {
        pj.print();
      } catch (PrinterException pe) {
        System.out.println("Exception " + pe);
        JOptionPane.showMessageDialog(this, "Printing error: " + pe, "Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    book = null; // Let gc do its job.

  }

  public void enableTooltips(boolean enable) {
        this.tooltips = enable;
  }
  
  
  public void enableCommonSelection(boolean enable) {
      this.commonSelection = enable;
  }
  
  /**
   * One label is reused to paint every cell of its column. It is tinted by selection, row parity
   * and table type, shown in red text for lines whose selected flag is set, and given a tooltip
   * when tooltips are enabled and the text is wider than the column.
   */
  class ColorRenderer
      extends JLabel
      implements TableCellRenderer {

    private int type = SEARCH_TABLE;
    protected String tooltip = null;
    protected Graphics2D g = null;
    protected FontMetrics fm = null;

    public ColorRenderer(int t) {
      super();
      setOpaque(true);
      type = t;


      // Init the font for width tooltips check.
      BufferedImage m_image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

      g = m_image.createGraphics();



    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column){

      // The row index from the table is passed straight to the model to fetch the line whose
      // selected flag controls the text color.
      LineData line = m_data.getRow(row);

      if (isSelected) {
        setBackground(new Color(120, 120, 255));
      }
      else {

        // Even rows get the tint for the table type and odd rows are white. For example, row 0 of
        // a search table is painted 225, 225, 180.
        if (row%2 == 0) {
          if (type == PATTERN_TABLE) {
            setBackground(new Color(210, 220, 255));
        } else if (type == SEARCH_TABLE) {

            setBackground(new Color(225, 225, 180));

        } else if (type == NAVIGATION_TABLE) {
            setBackground(new Color(210, 230, 230));
        } else {
          setBackground(new Color(220, 220, 220));
        }
        
        } else {
          setBackground(Color.white);
        }

      }

      if (line.selected) {
        setForeground(Color.red);
      } else {
        setForeground(Color.BLACK);
      }

      setFont(new Font("Dialog", Font.PLAIN, 12));

      if (value == null)
        value = "null";

      setText(" " + value.toString() + " ");

      if (tooltips) {

        int columnWidth = table.getColumnModel().getColumn(column).getWidth();

        g.setFont(table.getFont()); // Use the table font.
        fm = g.getFontMetrics();

        // The measured text width is padded by 10 percent before it is compared with the column
        // width. For example, 100 pixels of text counts as 110, so a 105-wide column gets a
        // tooltip.
        int stringWidth = (int)(fm.stringWidth(value.toString())*1.1); // little box padding corrective factor.

        if (stringWidth > columnWidth) {
          tooltip = "<html><body>&nbsp " + value.toString() + "&nbsp</html>";
        } else {
          tooltip = null;
        }

      } else {
        tooltip = null;
      }

      return this;
    }

    /**
     * JTable prepares this renderer for the cell under the mouse before asking it for tooltip
     * text, so the value returned here belongs to that cell.
     */
    public String getToolTipText() {
      return tooltip;
    }

  }
}
