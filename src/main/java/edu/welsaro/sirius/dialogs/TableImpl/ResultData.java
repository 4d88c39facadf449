/*
 * Table model holding two lists of LineData rows: m_vector with every row, and m_current with the
 * rows now shown, which hideLine and displayLine shrink and grow. Blank rows appended by
 * insertBlankRow sit in both lists and in blankRows, display as a single space and sort last. Only
 * model columns 0, 1 and 2 have values, read from a row's id, name and description. ColumnListener
 * turns header clicks into a new sort column or a flipped direction, relabels the shown headers
 * and sorts m_current through ResultComparator, which treats all rows as equal when the sort
 * column is not in currentIndices.
 */
package edu.welsaro.sirius.dialogs.TableImpl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** 
 * Creates a table data model for the panels in result dialog.
 */
class ResultData extends AbstractTableModel
{
    /**
     * One ColumnData per search type, in searchTypes order; the array index is the model column
     * index.
     */
    public ColumnData m_columns[];
    protected Vector m_vector;
    protected Vector m_current;
    
    /**
     * Sorting starts by name, ascending.
     */
    protected int sortColumn = COL_NAME;
    protected boolean sortAsc = true;
    
    /**
     * Model indices of the columns now shown, supplied by the caller; the comparator sorts only on
     * columns listed here.
     */
    protected Vector currentIndices=null;
    protected Vector currentColumns = null;
    
    protected int blankRowCount = 0;
    protected Vector blankRows = new Vector();
    
    protected HashMap checkedRows = new HashMap();

    public static final int COL_ID				= 0;
    public static final int COL_NAME			= 1;
    public static final int COL_DESCRIPTION		= 2;
    private HashMap replacement=null;       // Used if a new name is to be used for the columns
    private boolean sort=true;              // Sort the initial rows and mark the sort column in the header.
    private Vector hiddenRows = new Vector();
 
    public ResultData(DataSet data,Vector searchTypes,HashMap columnWidths,HashMap columnAlign,
			Vector columns,Vector indices,HashMap replacement) 
    {

	int k = searchTypes.size();
	
	this.replacement=replacement;
	
	m_columns = new ColumnData[ k ];
	m_vector = new Vector();
	m_current = new Vector();
	
	currentColumns=columns;
	currentIndices=indices;
		
	for(int i=0;i<k;i++)
	{
	   String headerName=null;
	   String name = ((String)searchTypes.elementAt(i));
	    
	    // Header text comes from replacement when it maps the name, otherwise from the name
	    // itself.
	    if(replacement!=null && replacement.get(name)!=null)
	    {
		headerName=(String)replacement.get(name);
	    }
	    else
	    {
		headerName=name;	
	    }
	    
	    m_columns[i] = new ColumnData(name,headerName,
					    (Integer)columnWidths.get(name),
					    (Integer)columnAlign.get(name));
	}
	
	// Add each row to the Vector
	for (int i = 0; i < data.size(); i++)
	{
	    LineData temp = new LineData();
	    DataBlock block = data.getData(i);
	    temp.id=block.getId();
	    temp.name=block.getName();
	    temp.description=block.getDescription();
	    // A missing description, or the literal text null, is stored as " - ".
	    if(temp.description == null || temp.description.equals("null"))
		temp.description=" - ";

	    m_vector.add(temp);
	    m_current.add(temp);
	}	
	// sort is still true here because setSortingMode can only run after construction; only
	// m_vector is sorted, so m_current keeps data order until resort or a header click.
	if(sort)
	{
	    Collections.sort(m_vector,new ResultComparator(sortColumn,sortAsc,currentIndices));
	}
    }
    
    /** Turns the sorting property on and off.
    *
    * @param sort <code> true</code> for sorting, <code> false</code> for not sorting.
    */
    public void setSortingMode(boolean sort)
    {
	this.sort=sort;
    }
    
    public int getRowCount() 
    { 
	// Includes blank rows; getSubsetRowCount and getFullRowCount subtract them.
	return m_current == null ? 0 : m_current.size(); 
    }
    
    /** Return number of lines hidden from the table.
    *
    * @return the number of lines hidden from the table.
    */
    public int getHiddenRowCount()
    {
	return hiddenRows.size();
    }
    
    public int getSubsetRowCount() 
    { 
	int count = m_current == null ? 0 : m_current.size();
	count=count - blankRowCount;
	return count; 
    }
    
    public int getFullRowCount() 
    { 
	int count = m_vector == null ? 0 : m_vector.size();
	count=count - blankRowCount;
	return count; 
    }
        
    public int getColumnCount() { return m_columns.length; }
    
    public int getSortColumn() {return sortColumn;}
    
    public HashMap getCheckedRows(){return checkedRows;}
    
    public boolean isCellEditable( int nRow, int nColumn ) 
    {
	return false;
    }
    
    public void insertBlankRow()
    {
	// The same blank object goes into all three lists, so removeBlankRow can find it and drop it
	// from each one.
	LineData blank = new LineData();
	m_vector.add(blank);
	m_current.add(blank);
	blankRows.add(blank);
	blankRowCount++;
    }
    public void removeBlankRow()
    {
	
	// Does nothing when there are no blanks; otherwise drops the most recently added blank.
	if(blankRowCount==0) return;
	LineData line=(LineData)blankRows.lastElement();
	
	if(blankRows.contains(line))
	{
	    m_vector.remove(line);
	    m_current.remove(line);
	    blankRows.remove(line);
	    blankRowCount--;
	}
    }
    
    public int getBlankRowCount(){return blankRowCount;}
    
    /** Display a hidden line at given location in the table.
    *
    * @param data lineData object to be displayed in the table.
    * @param index Location where line is to be placed in the resultant
    *		table.
    */
    public void displayLine(LineData data, int index)
    {
	// Only a hidden row is reinserted, at index in m_current; it never left m_vector. Vector
	// throws for an index above the current size.
	if (hiddenRows.contains(data))
	{
	    hiddenRows.remove(data);
	    m_current.insertElementAt(data, index);
	}
    }
    
    /** Hides a particular row in the result set table.
    *
    * @param data The LineData object representing the hidden row.
    */
    public void hideLine(LineData data)
    {
	// Hiding removes the row only from m_current, so it stays in m_vector and in the full counts;
	// hiding a row that is already hidden changes nothing.
	if (!hiddenRows.contains(data))
	{
	    hiddenRows.add(data);
	    m_current.remove(data);
	} 
    }
    
    public void resort()
    {
	Collections.sort(m_current,new ResultComparator(sortColumn,sortAsc,currentIndices));
    }
    
    public Object getValueAt( int nRow, int nColumn ) 
    {
    
	// An out-of-range row gives an empty string instead of throwing; a blank row gives a single
	// space, and any column other than 0, 1 and 2 gives an empty string.
	if ( nRow < 0 || nRow >= getRowCount()){ return ""; }
    	LineData data = (LineData)m_current.elementAt( nRow );
	if(blankRows.contains(data))
	{
	    return " ";
	}
	switch (nColumn) 
	{
	    case COL_ID: 		if(data.id == null)
	    			    	    return "";
				   	else
				    	    return data.id;
	    case COL_NAME:		if (data.name == null)
	    			    	    return "";
				   	else
				    	    return data.name;
	    case COL_DESCRIPTION:	if(data.description== null)
	    			    	    return "";
				   	else
					    return data.description;
	}
	return "";
    }
    
    public Object getFullValueAt( int nRow, int nColumn ) 
    {
    
	if ( nRow < 0 || nRow >= getFullRowCount()){ return ""; }
    	// Same lookup as getValueAt, but reads m_vector, so hidden rows are included.
    	LineData data = (LineData)m_vector.elementAt( nRow );
	if(blankRows.contains(data))
	{
	    return " ";
	}
	switch (nColumn) 
	{
	    case COL_ID: 		if(data.id == null)
	    			    	    return "";
				   	else
				    	    return data.id;
	    case COL_NAME:		if (data.name == null)
	    			    	    return "";
				   	else
				    	    return data.name;
	    case COL_DESCRIPTION:	if(data.description== null)
	    			    	    return "";
				   	else
					    return data.description;
	}
	return "";
    }

    public void setValueAt( Object value, int nRow, int nCol ) 
    {
	// Null values, rows out of range and blank rows are ignored; a non-String value for columns 0
	// to 2 throws ClassCastException.
	if(nRow < 0 || nRow >= getRowCount() || value == null)
	    return;
	
	LineData data = (LineData)m_current.elementAt( nRow );
	
	if(blankRows.contains(data))
	{
	    return;
	}
	
	switch(nCol) 
	{
	    case COL_ID:		data.id = (String) value ;
					break;
	    case COL_NAME:		data.name = (String) value ;
					break;
	    case COL_DESCRIPTION:	data.description = (String) value ;
					break;
	}				
    }
   
    public void insert( LineData d, int nRow ) 
    {
	// The index is clamped to the range 0 to size, so -3 becomes 0; only m_vector changes, and the
	// row is not shown until it is also in m_current.
	if(nRow < 0) nRow=0;
	if(nRow > m_vector.size()) nRow= m_vector.size();

	m_vector.insertElementAt( d, nRow );
    }
    
    public boolean delete( int nRow ) 
    {
	// Deletes from m_vector only.
	if ( nRow < 0 || nRow >= m_vector.size() )
	    return false;
	m_vector.remove( nRow );
	return true;
    }
    
    public Vector getData() 
    {
	return m_vector;
    }

    public LineData getRow( int nRow ) 
    {
	return (LineData)m_vector.elementAt( nRow );
    }

    public String getTitle(){ return "PKR search: result set";}
    
    public String getColumnName(int column) 
    {
	String str = m_columns[column].getHeaderTitle();
	// The sort column's header gets " >>" when ascending and " <<" when descending, so a title X
	// becomes "X >>".
	if(sort)
	{
	    if(column == sortColumn)
			str += (sortAsc ? " >>" : " <<");
	}
	return str;
    }
    
    class ColumnListener extends MouseAdapter {

	protected JTable m_table = null;

	public ColumnListener(JTable table) 
	{
	    m_table = table;
	} 

    	public void mouseClicked(MouseEvent e) 
	{
	    TableColumnModel model = m_table.getColumnModel();
	    // getColumnIndexAtX gives -1 for a click past the last column, which ends here; otherwise
	    // the view index is mapped to a model index, so hidden columns do not shift the sort
	    // target.
	    int columnModelIndex = model.getColumnIndexAtX(e.getX());
	    int modelIndex = columnModelIndex < 0 ? -1 : model.getColumn(columnModelIndex).getModelIndex();
	    if (modelIndex < 0)
	    	    return;
	    // Clicking the current sort column flips the direction; clicking another column starts it
	    // ascending.
	    if (sortColumn == modelIndex)
		sortAsc = !sortAsc;
    	    else
	    {	
		sortColumn = modelIndex;
	    	sortAsc = true;
	    }
	    
    	    // Headers of all shown columns are rebuilt, so the old sort marker disappears and the
    	    // new one appears.
    	    for(int i=0;i<currentColumns.size();i++)
    	    {
            	TableColumn column = (TableColumn) currentColumns.elementAt(i);
       	    	column.setHeaderValue(
	    				getColumnName(column.getModelIndex()));
    	    }

    	    m_table.getTableHeader().repaint();   

    	    Collections.sort(m_current,new 
	    ResultComparator(modelIndex,sortAsc,currentIndices) );
    	    // A full-table event makes the JTable redraw every row in the new order.
    	    m_table.tableChanged(new TableModelEvent(ResultData.this));
    	    m_table.repaint();
	}
    }

    // ********** ResultComparator ********** //
    class ResultComparator implements Comparator 
    {
	protected int m_sortCol;
	protected boolean m_sortAsc;
	protected Vector currentIndices;

	public ResultComparator(int sortCol, boolean sortAsc, Vector curInd) 
	{
	    m_sortCol = sortCol;
    	    m_sortAsc = sortAsc;
	    currentIndices=curInd;
	}

	public int compare(Object o1, Object o2) 
	{
	    if (!(o1 instanceof LineData) || !(o2 instanceof LineData)) 
		return 0;
	    
	    // Blank rows compare greater than data rows before any direction flip, so they stay at the
	    // bottom in both directions.
	    if(blankRows.contains(o1) && blankRows.contains(o2))
		return 0;
	    if(blankRows.contains(o1))
	        return 1;
	    else if(blankRows.contains(o2))
	       return -1;
	    LineData v1 = (LineData)o1;
	    LineData v2 = (LineData)o2;
	    	    
	    int result = 0;
	    try
	    {
	    	switch (m_sortCol) 
	    	{
		 case COL_NAME:
		    // Sorting on a column not listed in currentIndices makes all rows equal, and
		    // Collections.sort is stable, so the order is left unchanged.
		    if(currentIndices.contains(new Integer(COL_NAME)))
	    	    {  
		    	// Null names sort after all others, and so do names whose trimmed text reads null
		    	// in any letter case; other names compare by their uppercase form.
		    	if (v1.name == null && v2.name == null) return 0;
		    	else if (v1.name == null) return 1;
		    	else if (v2.name == null) return -1;

			String name1 = (v1.name).trim().toUpperCase();
			String name2 = (v2.name).trim().toUpperCase();

			if(name1.equals("NULL")) return name2.equals("NULL") ? 0 : 1;
			if(name2.equals("NULL")) return -1;
			if(name1.equals("NULL") && name2.equals("NULL")) return 0;
			
			result=name1.compareTo(name2);
	    	    }
	    	    else
	    		return 0;
            break;
		 case COL_ID:
		    if(currentIndices.contains(new Integer(COL_ID)))
	    	    {  
			String id1 = v1.id;
	    		String id2 = v2.id;

	    		// Numeric comparison puts "9" before "10"; an id that does not parse counts as the
	    		// largest number.
	    		int n1 = Integer.MAX_VALUE, n2 = Integer.MAX_VALUE;
	    		// parseInt also throws NumberFormatException for null, so a missing id also counts
	    		// as the largest.
	    		try { n1 = Integer.parseInt(id1); } catch(NumberFormatException ne) {}
	    		try { n2 = Integer.parseInt(id2); } catch(NumberFormatException ne) {}

	    		result = (n1 < n2 ? -1 : (n1 > n2 ? 1 : 0));
	    	    }
	    	    else
	    		return 0;
	    	    break;
	    	 case COL_DESCRIPTION:
		    if(currentIndices.contains(new Integer(COL_DESCRIPTION)))
	    	    {  
	    		// A null description throws NullPointerException, which is caught below so the
	    		// pair compares equal.
	    		String d1 = v1.description.toUpperCase();
	    		String d2 = v2.description.toUpperCase();
	    		result = d1.compareTo(d2);
	    	    }
	    	    else 
	    		return 0;
	    	    break;
	    	}
	    	
		// The result is negated when the model's sortAsc is false.
		if (!sortAsc) result = -result;
	    	return result;
	    }
	    catch(NumberFormatException ne)
	    {
		return 0;
	    }
	    catch(NullPointerException e)
	    {
		return 0;
	    }
	}

	public boolean equals(Object obj) 
	{
	    if (obj instanceof ResultComparator) 
	    {
		ResultComparator compObj = (ResultComparator)obj;
		// Equality depends only on sort column and direction, not on currentIndices.
		return (compObj.m_sortCol==m_sortCol)&&(compObj.m_sortAsc==m_sortAsc);
	    }
	    return false;
	}
    }
}
