/*
 * Builds a scrollable JTable over a DataSet that allows one selected row at a time, with one
 * hand-made TableColumn per model column, of which only the default titles start out shown. The
 * constructor fills the width, alignment and text-field maps keyed by column title, hands the
 * title list and the currentColumns and currentIndices vectors to the model, then creates the
 * columns, header listeners and scroll pane. displayColumn later rebuilds the column model from
 * columnOrder to show or hide one column. resizePanel pads or trims blank model rows so the table
 * fills the parent's height. ColorRenderer paints every cell with striped backgrounds and an
 * optional tooltip for text wider than its column.
 */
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
 * Creates a table in which the data contained in the DataSet is displayed.
 */
public class PubmedResultPanel extends JPanel 
{
    private DataSet dataSet;
    private JPanel parentPanel;
    private JScrollPane scrollPane;
    private JScrollBar scrollBar;
    private JViewport vp;
    /**
     * Latest horizontal scroll-bar value, kept current by the adjustment listener set up in the
     * constructor.
     */
    protected int viewOffset=0;

    private PubmedResultData m_data;
    private ResultTable m_table;
    private int columnCount = 0;
    /**
     * Every TableColumn keyed by its title, whether shown or not; columnOrder keeps the titles in
     * model-index order, so a title's position there equals its column's model index.
     */
    private HashMap columns=new HashMap();
    private Vector columnOrder=new Vector();
    /**
     * currentColumns holds the columns now in the table and currentIndices their model indices in
     * display order; both vectors are passed to the model.
     */
    private Vector currentColumns=new Vector();
    public Vector currentIndices=new Vector();
    private Vector searchTypes = new Vector();
    public HashMap columnWidths = new HashMap();
    public HashMap columnAlign = new HashMap();
    /**
     * Titles of the columns put into the table on construction.
     */
    public static Vector defaultColumns = new Vector();
    static 
    {
	defaultColumns.add("Author");
	defaultColumns.add("Year");
	defaultColumns.add("Journal");
	defaultColumns.add("Title");
    
    }
    
    /**
     * Height in pixels that resizePanel reserves outside the table before padding it with blank
     * rows.
     */
    protected int extraHeight=100;
    protected int tableHeight=0;
    
    protected int[] selectedRows = {-1};

 
    private JTextField authorField = new JTextField(10),
    				journalField = new JTextField(20),
				titleField = new JTextField(50),
				yearField = new JTextField(10);

    private boolean tooltips = false;
    private String target;
    
    private HashMap columnRef = new HashMap();
    
    public PubmedResultPanel(JPanel parent, DataSet data)
    {
	this.dataSet=data;
	this.parentPanel=parent;
	// With no data the constructor stops here, so no layout, model or table is created.
	if (dataSet == null)
	{
	    System.out.println("No data to display");
	    return;
	}

	setLayout(new BorderLayout());
	
	// Create table view
	  
	searchTypes.add("Author");
	searchTypes.add("Year");
	searchTypes.add("Journal");
	searchTypes.add("Title");
	
	columnWidths.put("Author",new Integer(80));
	columnWidths.put("Year",new Integer(60));
	columnWidths.put("Journal",new Integer(100));
	columnWidths.put("Title",new Integer(420));
	
	columnAlign.put("Author",new Integer(SwingConstants.LEFT));
	columnAlign.put("Year",new Integer(SwingConstants.CENTER));
	columnAlign.put("Journal",new Integer(SwingConstants.LEFT));
	columnAlign.put("Title",new Integer(SwingConstants.LEFT));
	
	columnRef.put("Author",authorField);
	columnRef.put("Year",yearField);
	columnRef.put("Journal",journalField);
	columnRef.put("Title",titleField);
	
	m_data = new PubmedResultData(dataSet,searchTypes,columnWidths,columnAlign, currentColumns, currentIndices);
	
	m_table = new ResultTable();
	// Turned off so the full-table change events fired later neither discard nor replace the
	// hand-built TableColumns added below.
	m_table.setAutoCreateColumnsFromModel(false);
	m_table.setModel(m_data);

	DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
	selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
	m_table.setSelectionModel(selectionModel);

	m_table.setRowSelectionAllowed(true);
	m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	TableCellRenderer renderer = null;
	TableCellEditor editor = null;
	columnCount=m_data.m_columns.length;
	for (int k = 0; k < columnCount; k++)
	{
	    TableColumn column = null;  
	    renderer = new ColorRenderer();
	    ((ColorRenderer)renderer).setHorizontalAlignment(
		        m_data.m_columns[k].m_alignment);
	    
	    column = new TableColumn(k, m_data.m_columns[k].m_width, renderer, null);
	    String tag = m_data.m_columns[k].m_title;
	    // Minimum width is the title's mapped width less 10; for example, Title's 420 gives 410.
	    column.setMinWidth(((Integer)columnWidths.get(tag)).intValue()-10);
	    String label = m_data.m_columns[k].m_title;
	    
	    columns.put(label,column);
	    columnOrder.add(label);
	    
	    // Every column is recorded in columns and columnOrder, but only default titles enter the
	    // table now.
	    if(defaultColumns.contains(label))
	    {
		m_table.addColumn(column);
		currentColumns.add(column);
		currentIndices.add(new Integer(k));
	    }   
	}
	
	
	JTableHeader header = m_table.getTableHeader();
	header.setUpdateTableInRealTime(true);
	header.setReorderingAllowed(false);
	// ColumnListener is an inner class of the model, so it is created through m_data to reach the
	// model's sort state.
	header.addMouseListener(m_data.new ColumnListener(m_table));
	TableColumnModel tempModel = m_table.getColumnModel();
	// Registered after the loop, so columnCount starts at the model's column count and then moves
	// with each later add or remove in the column model.
	tempModel.addColumnModelListener(new ColumnMovementListener());
        m_table.setMinimumWidth(m_table.getSize().width);	
	
	//Add the scroll pane to this window.
	scrollPane = new JScrollPane(m_table);	
	scrollBar = scrollPane.getHorizontalScrollBar();
	scrollBar.addAdjustmentListener(new AdjustmentListener()
	{
	    public void adjustmentValueChanged(AdjustmentEvent ae)
	    {
	    	viewOffset = ae.getValue();
	    }
	});
        
	// Add the keyListener for deselection
	m_table.addKeyListener(new KeyAdapter()
		{
		    // Escape removes the current row selection.
		    public void keyPressed(KeyEvent k)
		    {
			if( k.getKeyCode() == KeyEvent.VK_ESCAPE)
			    m_table.clearSelection();
		    }
		});

	setVisible(true);
	vp=scrollPane.getViewport();

	add(scrollPane,BorderLayout.CENTER);
	
	// Left x position in pixels of the first filter text field.
	int offset = 43;

	// Lays the text fields of shown columns side by side at y 10 and height 20, each 6 pixels
	// narrower than its column; for example, a first column 80 wide puts its field at x 43 with
	// width 74, and the next one at x 123.
	for(int i=0;i<currentIndices.size();i++)
	{ 
	    int currentIndex=((Integer)currentIndices.elementAt(i)).intValue();
	    String name = m_data.m_columns[currentIndex].m_title;
	    TableColumn tc = m_table.getColumnModel().getColumn(i);
	    JTextField tf;
	    if(columnRef.containsKey(name))
	    {
		tf = (JTextField)columnRef.get(name);

		int w = tc.getWidth();

		tf.setLocation(new Point(offset,10));
		tf.setPreferredSize(new Dimension(w-6,20));
		tf.setSize(w-6,20);
		tf.setBounds(offset,10,w-6,20);
		tf.setVisible(true);

		offset=offset+w;
	    }
	}
	
	// The initial blank-row fill uses the parent's current size.
	if(parentPanel!=null)
	{
	    Dimension size = parentPanel.getSize();
	    resizePanel(size);
	}
	setVisible(true);
    }
    
    public void clearRowSelection()
    {
	m_table.clearSelection();
    }

    public int getSelectedRowCount()
    {
	return m_table.getSelectedRows().length;
    }
	
    public int[] getSelectedRows()
    {
	return m_table.getSelectedRows();
    }
    
    public DataBlock getDataBlock(int row)
    {
	return m_data.getDataBlock(row);
    }
    
    /**
     * Removes every current column from the column model and re-adds the shown ones in columnOrder
     * order, so a shown column always returns to its model position rather than the end;
     * currentIndices is rebuilt along the way.
     */
    public void displayColumn(String title,boolean show)
    {
	TableColumnModel tempModel = m_table.getColumnModel();
	for(int i=0;i<currentColumns.size();i++)
	{
	    TableColumn tempColumn= (TableColumn)currentColumns.elementAt(i);
	    tempModel.removeColumn(tempColumn);
	}	

	currentIndices.clear();
	for(int i=0;i<columnOrder.size();i++)
	{
	    String cTitle=(String)columnOrder.elementAt(i);
	    TableColumn c=(TableColumn)columns.get(cTitle);
	    if(cTitle.equals(title))
	    {
		if(show)		
		{
		    currentColumns.add(c);
		    currentIndices.add(new Integer(i));
		    tempModel.addColumn(c);       
		    // A newly shown column gets its plain header unless it is the sort column; i equals
		    // the model index here because columnOrder follows model order.
		    if(m_data.getSortColumn()!=i)		
			c.setHeaderValue(m_data.getColumnName(c.getModelIndex()));
		}
		
		else
		    currentColumns.remove(c);
	    }	    
	    else if (currentColumns.contains(c))
	    {
		tempModel.addColumn(c);
		currentIndices.add(new Integer(i));	    
	    }
	    // A full-table change event makes JTable clear the selection, so the selected rows are
	    // saved first and reselected afterwards; this runs once for each title in columnOrder.
	    int[] lastSelected=m_table.getSelectedRows();//last selection indices
	    m_table.tableChanged(new TableModelEvent(m_data));
	    m_table.getTableHeader().repaint();
	    m_table.repaint();
	    for(int j=0;j<lastSelected.length;j++)
		m_table.addRowSelectionInterval(lastSelected[j],lastSelected[j]);
	}

    }
    
    public int getColumnCount(){return columnCount;}

    /**
     * Keeps columnCount in step with columns added to or removed from the table's column model,
     * including the removals and re-adds done by displayColumn.
     */
    class ColumnMovementListener implements TableColumnModelListener {
	public void columnAdded(TableColumnModelEvent e){
	    columnCount++;
	}
	public void columnRemoved(TableColumnModelEvent e){
	    columnCount--;
	}
	public void columnMarginChanged(ChangeEvent e){
	}
	public void columnMoved(TableColumnModelEvent e){
	}
	public void columnSelectionChanged(ListSelectionEvent e){
	}
    }
    
    /** method resizes this panel and the table displayed on it.
    * @param size size of the parent.
    */
    public void resizePanel(Dimension size)
    {
	// Available height is the parent height minus extraHeight, less 15 more when the viewport is
	// narrower than the table, which leaves room for a horizontal scroll bar.
	tableHeight=m_table.getPreferredSize().height;
	int factor = extraHeight;
	Dimension extent=vp.getExtentSize();
	
	if(extent.width < m_table.getPreferredSize().width)
	{
	    factor += 15;
	}
	int height = size.height-factor;
	if(height>tableHeight)
	{
	    // Adds enough blank rows to cover the gap plus two more; for example, a height of 400, a
	    // table 240 high and rows 16 high give (160 / 16) + 2 = 12 rows.
	    int rows=((height-tableHeight)/m_table.getRowHeight())+2;
	    for(int i=0;i<rows;i++)
	    {	
		m_data.insertBlankRow();
	    }
	    m_table.revalidate();
	    tableHeight=m_table.getSize().height;
	    m_table.tableChanged(new TableModelEvent(m_data));
	    scrollPane.setVerticalScrollBarPolicy(
		    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	    m_table.repaint();
	}
	else
	{
	    
	    int blanks=m_data.getBlankRowCount();
	    // Removes one blank row per full row height of overflow, but no more than the blanks
	    // present; for example, a table 480 high, a height of 400 and rows 16 high give 5. Data
	    // rows are never removed here.
	    int rows=(tableHeight-height)/m_table.getRowHeight();
	    for(int i=0;i<rows && i<blanks;i++)
		m_data.removeBlankRow();
	    
	    if(m_data.getBlankRowCount()==0)
	    {
		
		scrollPane.setVerticalScrollBarPolicy(
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	    }
	    
	    tableHeight=m_table.getSize().height; 
	    m_table.tableChanged(new TableModelEvent(m_data));
	    m_table.repaint();
	}
    }
    
    /**
     * Clears the selection whatever row number is passed.
     */
    public void processClick(int nRow)
    {	
   	m_table.clearSelection();
    }
    
     /** method sets the status of the tooltips.
    * @param enable true/false to enable/disable
    */
    public void enableTooltips(boolean enable)
    {
	tooltips = enable;
    }
    
    /**
     * Each column gets its own instance, set to that column's alignment. Selected cells are blue,
     * odd rows white and even rows tinted according to type.
     */
    class ColorRenderer extends JLabel implements TableCellRenderer
    {
	private int type = 0;// 0 = yellow; 1 = blue; 2 = green; other = grey
    	protected String tooltip = null;
	protected Graphics2D g = null;
	protected FontMetrics fm = null;

	public ColorRenderer() 
	{
	    super();
	    setOpaque(true);
	    
	    // A 1x1 image supplies a Graphics2D whose font metrics can measure text outside of
	    // painting.
	    BufferedImage m_image = new BufferedImage(1,1, BufferedImage.TYPE_INT_RGB);
	    g = m_image.createGraphics();
	}

	public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected,boolean hasFocus, int row,
					int column) 
	{
	    
	    //set the colors
	    if (isSelected) 
	    {
		setBackground(new Color(120,120,255));
	    } 
	    else 
	    {
		if(row%2 == 0)
		{
		    if(type==1)//blue
			setBackground(new Color(210,220,255));
		    else if(type==0)//yellow
			setBackground(new Color(225,225,180));
		    else if(type==2)//green
			setBackground(new Color(210,230,230));
		    else //grey
			setBackground(new Color(220,220,220));
		}
		else
		{
		    setBackground(Color.white);
		}
	    }

	    setFont(new Font("Dialog", Font.PLAIN, 12));
	    // A null cell value is shown as the text null, with one space of padding on each side.
	    if(value== null) value="null";
	    setText(" " + value.toString() + " ");
	    
	    if(tooltips == true)
	    {
		int columnWidth = table.getColumnModel().getColumn(column).getWidth();
	    	g.setFont(table.getFont());

		fm = g.getFontMetrics();
	    
		// A tooltip is made only when the text, measured in the table font and widened by 10
		// percent, exceeds the column width; for example, 200 pixels of text becomes 220 and
		// triggers it in a 200-pixel column.
		int stringWidth = (int)(fm.stringWidth(value.toString()) * 1.1);

		if(stringWidth > columnWidth)
		    tooltip = "<html><body>&nbsp " + value.toString().replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;") +
	    			"&nbsp</html>";
		else
		    tooltip = null;
	    }
	    else
		tooltip = null;

	    return this;
	}

	/**
	 * JTable prepares the renderer for the hovered cell before asking it for tooltip text, so this
	 * returns the tooltip computed for that cell.
	 */
	public String getToolTipText()
	{
	    return tooltip;
	}
    }
}
