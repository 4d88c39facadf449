/*
 * Shows a DataSet as a single-selection table inside a scroll pane, and can print it. The
 * constructor builds a ResultData model and one TableColumn per model column, keyed by the search
 * type titles. It then calls resizePanel, which pads the table with blank filler rows up to the
 * parent's height and adds or removes them as that height changes. Mouse clicks pass the chosen
 * data rows to a ResultPanelCallable given through setCallable, while clicks on filler rows only
 * clear their row flag. printData draws every row into page-sized images that go into a Book for a
 * PrinterJob, using the landscape page format that printSetupHandler can replace.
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
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableViewPanel extends JPanel {

  /**
   * Type codes that choose the even-row shade in ColorRenderer; this panel passes tableType to
   * every renderer it builds.
   */
  public final static int SEARCH_TABLE = 0;
  public final static int PATTERN_TABLE = 1;
  public final static int NAVIGATION_TABLE = 2;

  /**
   * Never reassigned in this class, so every renderer built in the constructor uses the navigation
   * shade for even rows.
   */
  private int tableType = NAVIGATION_TABLE;

  private DataSet dataSet;
  private JScrollPane scrollPane;
  private JViewport vp;
  protected int viewOffset = 0;

  private JPanel filterPanel = new JPanel();

  private ResultData m_data;
  private ResultTable m_table;

  private int columnCount = 0;
  /**
   * Maps each column title to its TableColumn. It is filled in the constructor together with
   * columnOrder (titles in model order), currentColumns (the TableColumn objects) and
   * currentIndices (their model indices, counting up from 0).
   */
  private HashMap columns = new HashMap();
  private Vector columnOrder = new Vector();
  private Vector currentColumns = new Vector();
  public Vector currentIndices = new Vector();
  private Vector searchTypes = new Vector();
  /**
   * Keys are the search type strings; the constructor reads each column's entry here to set its
   * minimum width, so every column title needs an entry.
   */
  public HashMap columnWidths = new HashMap();  // initial widths of the columns
  public HashMap columnAlign = new HashMap();  // alignment tag
  private TableColumn infoColumn;
  private TableColumn checkColumn;

  public static Vector defaultColumns = new Vector();
  static {
    defaultColumns.add("Component");
    defaultColumns.add("Name");
  }

  protected int tableHeight = 0;
  protected int[] selectedRows = { -1 };
  protected Manager callable;
  private JPanel parent;
  private Book book;
  public PageFormat mPageFormat;
  private boolean tooltips = false;
  private boolean commonSelection = false;
  private String target;
  /**
   * Handed to the table's setMinimumWidth in the constructor.
   */
  public int MIN_WIDTH = 150;
  private ResultPanelCallable resultCallable;

  /**
   * searchTypes needs at least two entries, which are used as the first column titles. With a null
   * data set the constructor prints a message and returns before creating the table, scroll pane
   * or layout.
   */
  public TableViewPanel(JPanel parent, DataSet data, Manager callable, Vector searchTypes) {

    this.dataSet = data;
    this.callable = callable;
    this.parent = parent;
    if (dataSet == null) {
      System.out.println("No data to display");
      return;
    }

    setLayout(new BorderLayout());
    this.columnWidths.put((String)searchTypes.get(0), new Integer(70));
    this.columnWidths.put((String)searchTypes.get(1), new Integer(80));
    if (searchTypes.size() > 2) {
      this.columnWidths.put((String)searchTypes.get(1), new Integer(80));
      this.columnWidths.put((String)searchTypes.get(2), new Integer(100));
    }
    this.columnAlign.put((String)searchTypes.get(0), new Integer(SwingConstants.LEFT));
    this.columnAlign.put((String)searchTypes.get(1), new Integer(SwingConstants.LEFT));
    if (searchTypes.size() > 2)
      this.columnAlign.put((String)searchTypes.get(2), new Integer(SwingConstants.LEFT));

    // currentColumns and currentIndices go to the model while still empty; the column loop below
    // fills these same Vector objects.
    m_data = new ResultData(dataSet, searchTypes, columnWidths, columnAlign, currentColumns, currentIndices, null);
    m_data.setSortingMode(false);
    m_table = new ResultTable();
    // Turned off before setModel so JTable does not build its own columns from the model; the
    // columns made in the loop, each with its own renderer and minimum width, are the only ones.
    m_table.setAutoCreateColumnsFromModel(false);
    m_table.setModel(m_data);

    // Single selection means getSelectedRows in the mouse listener returns at most one row.
    DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
    selectionModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
    m_table.setSelectionModel(selectionModel);
    m_table.setRowSelectionAllowed(true);
    m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    TableCellRenderer renderer = null;
    TableCellEditor editor = null;
    this.columnCount = m_data.m_columns.length;
    for (int k = 0; k < this.columnCount; k++) {
      TableColumn column = null;
      // A fresh renderer for each column lets each one take that column's alignment from the
      // model.
      renderer = new ColorRenderer(tableType);
      ((ColorRenderer)renderer).setHorizontalAlignment(m_data.m_columns[k].m_alignment);

      column = new TableColumn(k, m_data.m_columns[k].m_width, renderer, null);
      String tag = m_data.m_columns[k].m_title;
      // The minimum width is the initial width from columnWidths less 10, so 70 becomes 60; a
      // title with no entry there makes get return null and intValue throw.
      column.setMinWidth(((Integer)columnWidths.get(tag)).intValue()-10);
      String label = m_data.m_columns[k].m_title;
      columns.put(label, column);
      columnOrder.add(label);
      m_table.addColumn(column);
      currentColumns.add(column);
      currentIndices.add(new Integer(k));
    }
    JTableHeader header = m_table.getTableHeader();
    header.setUpdateTableInRealTime(true);
    // With reordering off, the view column order stays the model order built above.
    header.setReorderingAllowed(false);

    m_table.setMinimumWidth(MIN_WIDTH);

    scrollPane = new JScrollPane(m_table);  // all the data

    /* Add key listener to the table */
    m_table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent k) {
        switch (k.getKeyCode()) {
          case (KeyEvent.VK_ESCAPE):
            // clear the row selection
            m_table.clearSelection();
            break;
        }
      }
    });


      // On each click, rows at or past dataSet.size() are padding from resizePanel and have their
      // row flag cleared. Real rows are collected and sent to resultCallable, which receives an
      // empty Vector when only a filler row was clicked. With no callable set, only the filler
      // handling runs.
      m_table.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          int[] rows = getSelectedRows();
          Vector out = new Vector();
          for (int i=0; i<rows.length; i++) {
            int r = rows[i];
            if (r >= dataSet.size())
              setSelection(false, r); // rows past the data are blank filler rows
            else if (resultCallable != null)
              out.add(new Integer(r));
          }
          if (resultCallable != null)
            resultCallable.setSelectedIndices(out);
        }
      });

    // get default page format and force landscape mode
    PrinterJob pj = PrinterJob.getPrinterJob();
    // The default page is fetched once and set to landscape; printSetupHandler may later replace
    // it, and printData uses whichever format is current.
    mPageFormat = pj.defaultPage();
    mPageFormat.setOrientation(PageFormat.LANDSCAPE);   // force to landscape
    pj = null;

    setVisible(true);

    vp = scrollPane.getViewport();
    add(scrollPane, BorderLayout.CENTER);
    // Pads the table to the parent's current height; if the parent has no size yet, its height is
    // 0 and the shrinking branch runs instead.
    resizePanel(parent.getSize());
    setVisible(true);
  }

  /**
   * Sets the model row's selected flag, which ColorRenderer shows as red text; this is separate
   * from the JTable selection, which draws the blue background.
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

  public int getColumnCount() {
    return columnCount;
  }

/**
  this method is invoked when the panel has been resized.  We need
  to add blank rows until the table fills the available panel, and
  remove blank rows when the panel gets smaller.
*/
  public void resizePanel(Dimension size) {
    // Starts from the preferred height, which counts every model row, including blanks added
    // earlier.
    tableHeight = m_table.getPreferredSize().height;
    int height = size.height;
    if (height > tableHeight) { // add extra rows
      // The height gap becomes whole blank rows plus two: with a 400 pixel panel, a 250 pixel
      // table and 16 pixel rows, (400-250)/16 = 9, so 11 blank rows are added.
      int rows = (height - tableHeight)/m_table.getRowHeight() + 2;
      for (int i=0; i<rows; i++)
        m_data.insertBlankRow();
      m_table.revalidate();
      tableHeight = m_table.getSize().height;
      // A TableModelEvent built with only a source marks all rows changed, so the table rereads
      // the row count after the inserts.
      m_table.tableChanged(new TableModelEvent(m_data));
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      m_table.repaint();
    }
    else {  // remove blank rows
      int blanks = m_data.getBlankRowCount();
      // Rows to drop are the height surplus in whole rows, capped at the number of blanks so data
      // rows are never removed: a 400 pixel table, a 300 pixel panel and 16 pixel rows give 6.
      int rows = (tableHeight - height)/m_table.getRowHeight();
      for (int i=0; i<rows && i<blanks; i++) {
        m_data.removeBlankRow();
      }
      // Once no blanks remain, the data rows alone fill the view, so the vertical scroll bar is
      // forced on.
      if (m_data.getBlankRowCount() == 0)
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      tableHeight = m_table.getSize().height;
      m_table.tableChanged(new TableModelEvent(m_data));
      m_table.repaint();
    }
  }

  /**
   * nRow is not used; every call just clears the JTable selection and repaints.
   */
  public void processClick(int nRow) {
    m_table.clearSelection();
    m_table.repaint();
  }

  public void printSetupHandler() {
    // The page dialog runs on its own thread and, once it closes, replaces mPageFormat with the
    // returned format, which is the old one if the user cancels.
    Thread t = new Thread() {
      public void run() {
        PrinterJob pj = PrinterJob.getPrinterJob();
        mPageFormat = pj.pageDialog(mPageFormat);
      }
    };
    t.start();
  }

  public void printData() {
    PrinterJob pj = PrinterJob.getPrinterJob();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    book = new Book();
    int pageWidth = 0;
    int pageHeight = 0;
    if (mPageFormat.getOrientation() == PageFormat.PORTRAIT) {
      pageWidth = (int)mPageFormat.getImageableWidth();
      pageHeight = (int)mPageFormat.getImageableHeight();
    }
    else {
      pageWidth = (int)mPageFormat.getImageableWidth();
      pageHeight = (int)mPageFormat.getImageableHeight();
    }

    // create initial page
    boolean newPage = true;
    BufferedImage m_image = null;
    Graphics2D g = null;
    int h;
    FontMetrics fm = null;
    Font headerFont;
    int y = 20;
    // Pages are drawn into images 1.7 times the imageable area, so 648 by 468 becomes 1101 by 795;
    // PagePrintable receives both the page and the image sizes.
    int imageWidth = (int)(pageWidth*1.7);
    int imageHeight = (int)(pageHeight*1.7);
    int nRow = 0;
    // Each pass draws one table row, filler rows included, since the loop runs to getRowCount; a
    // header is drawn whenever a new image is started.
    do {
      if (newPage) {
        m_image = new BufferedImage(imageWidth, imageHeight,
                                    BufferedImage.TYPE_INT_RGB);
        g = m_image.createGraphics();
        newPage = false;
        g.setColor(Color.white);
        g.fillRect(0,0,imageWidth,imageHeight);
        g.setColor(Color.black);
        headerFont = m_table.getFont().deriveFont(Font.BOLD);
        g.setFont(headerFont);
        fm = g.getFontMetrics();
        TableColumnModel colModel = m_table.getColumnModel();
        int nColumns = colModel.getColumnCount();
        int[] x = new int[nColumns];
        x[0] = 5;
        h = fm.getAscent();
        y += h;
        // Header titles are laid out left to right from x = 5 using the current column widths,
        // stopping at the first column whose right edge would pass the image width.
        for( int nCol = 0; nCol < nColumns; nCol++ ) {
          TableColumn tk = colModel.getColumn( nCol );
          int width = tk.getWidth();
          if (x[nCol] + width > imageWidth) {
            nColumns = nCol;
            break;
          }
          if (nCol+1 < nColumns)
            x[nCol+1] = x[nCol] + width;
          String title = (String)tk.getIdentifier();
          g.drawString(title,x[nCol],y);
        }
        // Leaves a gap of two header lines before the first row.
        y += h*2;
      }

      // render the row data
      g.setFont(m_table.getFont());
      fm = g.getFontMetrics();
      h = fm.getHeight();
      int lineX = 5, w = 0;

      String str;
      for( int nCol = 0; nCol < m_table.getColumnCount(); nCol++ ) {
        TableColumn tk = m_table.getColumnModel().getColumn(nCol);
        int width = tk.getWidth();
        // Values are read through the view column's model index, so printed cells follow the
        // on-screen column order.
        int col = m_table.getColumnModel().getColumn(nCol).getModelIndex();
        Object obj = m_data.getValueAt(nRow, col);
        str = null;
        // Null values print as the text null, the same way the renderer shows them.
        if (obj == null)
          str = "null";
        else
          str = obj.toString();
        w = fm.stringWidth(str);

        // if text is wider than the column, draw it and then white out
        // the part that runs past the column edge
        if (w > width-5) {
          g.drawString(str,lineX,y);
          g.setColor(Color.white);
          // The white box starts 7 pixels left of the column's right edge and is as wide as the
          // text, so a 120 pixel string in a 100 pixel column at x 5 is cut off from x 98 onward.
          g.fillRect(lineX+width-7, y-h, w, h+2);
          g.setColor(Color.black);
        }
        else
          g.drawString(str,lineX,y);
        // Each column starts at the previous column's right edge.
        lineX += width;
      }
      y += h;

      // if we are at the bottom of the page, add the page to the book
      if (y > imageHeight) {
        // The full image becomes one page, and a fresh white image with a header is started with y
        // back at 20; the gap under this header is one row height rather than the two header lines
        // used on the first page.
        PagePrintable p = new PagePrintable(m_image, pageWidth,
                                            pageHeight, imageWidth, imageHeight);
        book.append(p, mPageFormat);
        m_image = new BufferedImage(imageWidth, imageHeight,
                                    BufferedImage.TYPE_INT_RGB);
        g = m_image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                       RenderingHints.VALUE_ANTIALIAS_ON);
        newPage = false;
        g.setColor(Color.white);
        g.fillRect(0,0,imageWidth,imageHeight);
        y = 20;
        g.setColor(Color.black);
        headerFont = m_table.getFont().deriveFont(Font.BOLD);
        g.setFont(headerFont);
        fm = g.getFontMetrics();
        TableColumnModel colModel = m_table.getColumnModel();
        int nColumns = colModel.getColumnCount();
        int[] x = new int[nColumns];
        x[0] = 5;
        y += fm.getAscent();
        for( int nCol = 0; nCol < nColumns; nCol++ ) {
          TableColumn tk = colModel.getColumn( nCol );
          int width = tk.getWidth();
          if (x[nCol] + width > imageWidth) {
            nColumns = nCol;
            break;
          }
          if (nCol+1 < nColumns)
            x[nCol+1] = x[nCol] + width;
            String title = (String)tk.getIdentifier();
            g.drawString(title,x[nCol],y);
        }
        y += h;
      }
      nRow++;
    } while (nRow <= m_table.getRowCount() - 1);

    // add the last page
    PagePrintable p = new PagePrintable(m_image, pageWidth, pageHeight,
                                        imageWidth, imageHeight);
    // The last image is appended after the loop even if it holds only a header.
    book.append(p, mPageFormat);

    // send to printer
    pj.setPageable(book);
    // Printing happens only if the user accepts the print dialog; a PrinterException is logged and
    // shown in a message box, and either way the cursor is reset and the book dropped.
    if (pj.printDialog()) {
      try {
        pj.print();
      }
      catch (PrinterException pe)  {
        System.out.println("Exception "+pe);
        JOptionPane.showMessageDialog(this,
          "Printing error: " + pe, "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    book = null;
  }


  /**
   * Draws each cell as an opaque label: blue background for the JTable selection, a type-dependent
   * shade on even rows and white on odd ones, with red text for rows whose model flag setSelection
   * turned on.
   */
  class ColorRenderer extends JLabel implements TableCellRenderer {
    private int type = SEARCH_TABLE;
    protected String tooltip = null;
    protected Graphics2D g = null;
    protected FontMetrics fm = null;

    public ColorRenderer(int t) {
      setOpaque(true); //MUST do this for background to show up.
      type = t;
      // A 1 by 1 image supplies a Graphics2D so font metrics can be measured outside of painting.
      BufferedImage m_image = new BufferedImage(1, 1,
                                  BufferedImage.TYPE_INT_RGB);
      g = m_image.createGraphics();
    }

    public Component getTableCellRendererComponent(
                          JTable table, Object value,
                          boolean isSelected, boolean hasFocus,
                          int row, int column) {

      LineData line = m_data.getRow(row);
      if ( isSelected ) {
        setBackground(new Color(120, 120,255));
      }
      else if ((row % 2) == 0 ) {
        if (type == PATTERN_TABLE)
          setBackground(new Color(210, 220,255));
        else if (type == SEARCH_TABLE)
          setBackground(new Color(225, 225,180));
        else if (type == NAVIGATION_TABLE)
          setBackground(new Color(210, 230,230));
        else
          setBackground(new Color(220, 220, 220));
      }
      else {
        setBackground(Color.white);
      }

      if (line.selected)
        setForeground(Color.red);
      else
        setForeground(Color.BLACK);
      setFont(new Font("Dialog", Font.PLAIN, 12));

      if (value == null)
        value = "null";
      setText(" "+value.toString()+" ");  // padd one space on left and right of text

      if (tooltips) {
        int columnWidth = table.getColumnModel().getColumn(column).getWidth();
        g.setFont(table.getFont());
        fm = g.getFontMetrics();
        // Text width is raised by 10 percent before the comparison, so a 100 pixel string counts
        // as 110 and gets a tooltip in any column narrower than 110.
        int stringWidth = (int)(fm.stringWidth(value.toString())*1.1);
        if (stringWidth > columnWidth)
          tooltip = "<html><body>&nbsp " + value.toString() + "&nbsp</html>";
        else
          this.tooltip = null;
      }
      else
        this.tooltip = null;
      return this;
    }

    /**
     * Returns the tooltip set by the last getTableCellRendererComponent call; it is null when the
     * text fits or tooltips are off.
     */
    public String getToolTipText() {
      return tooltip;
    }
  }

  /**
   * Until this is called, clicks on data rows are reported nowhere.
   */
  public void setCallable(ResultPanelCallable c) {
    this.resultCallable = c;
  }
}
