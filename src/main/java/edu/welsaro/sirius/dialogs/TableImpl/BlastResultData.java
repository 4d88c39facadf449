/*
 * Adapts a DataSet of BLAST result blocks to a Swing table. The constructor copies each
 * DataBlock's name, accession, description and e-value into a BlastLineData, adds it to both the
 * full list m_vector and the visible list m_current, and keeps the block in referenceHash so
 * getDataBlock can map a visible row back to its source. Hiding and showing move lines between
 * m_current and hiddenRows, while blank rows are appended to both lists and tracked in blankRows
 * so counts and cell values can tell them apart. ColumnListener reacts to header clicks by
 * changing the sort column or direction, relabelling headers through getColumnName and resorting
 * m_current with ResultComparator, which keeps blank rows last and treats columns missing from
 * currentIndices as unsortable.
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
 * Table model for the result set of a BLAST search. Supports sorting by name, accession, description and e-value,
 * hiding lines and appending blank rows.
 */

class BlastResultData extends AbstractTableModel
{
    /**
     * One ColumnData per entry of searchTypes, in the same order; getColumnCount and getColumnName
     * read from this array.
     */
    public ColumnData m_columns[];

    /** contained records from a dataset */
    protected Vector m_vector;

    /** the currently sorted and filtered data */
    protected Vector m_current;

    /**
     * Model index of the column being sorted, one of the COL_ constants; the table starts sorted
     * by e-value.
     */
    protected int sortColumn = COL_EVALUE;

    /**
     * True for ascending; getColumnName turns it into the " >>" or " <<" header marker.
     */
    protected boolean sortAsc = true;

    /**
     * Integer column indices that may be sorted; ResultComparator reports every pair as equal for
     * a sort column not listed here.
     */
    protected Vector currentIndices;

    /**
     * TableColumn objects whose header text ColumnListener rewrites after each sort click.
     */
    protected Vector currentColumns;

    /**
     * Rises and falls with each add to or removal from blankRows, so it equals blankRows.size();
     * the row counts subtract it to leave only real lines.
     */
    protected int blankRowCount = 0;

    /** the user-inserted blank rows */
    protected Vector blankRows = new Vector();

    /** map: hashed on lineData, value: checked or not (non-null or null) */
    protected HashMap checkedRows = new HashMap();

    /**
     * Maps each BlastLineData built in the constructor to the DataBlock it was copied from; blank
     * rows and lines added through insert have no entry.
     */
    private HashMap referenceHash = new HashMap();

    /**
     * The switches in getValueAt, setValueAt and ResultComparator map model column index to field
     * through these constants, so model column 0 always shows the name whatever header searchTypes
     * gives it.
     */
    public static final int COL_NAME = 0; // Entry name

    public static final int COL_ACCESSION = 1;

    public static final int COL_DESCRIPTION = 2;

    public static final int COL_EVALUE = 3; // Evalue

    /** contains the rows that are currently hidden */
    private Vector hiddenRows = new Vector();

    /**
     * Constructor from a DataSet of BLAST result blocks.
     */
    public BlastResultData( DataSet data, Vector searchTypes, HashMap columnWidths, HashMap columnAlign,
                            Vector col, Vector ind )
    {
        // create column info.
        int k = searchTypes.size();
        // The constructor fills m_columns and both line lists and stores col and ind by reference,
        // so later changes the caller makes to those vectors are seen by the model and its
        // listener.
        m_columns = new ColumnData[k];
        m_vector = new Vector();
        m_current = new Vector();
        currentColumns = col;
        currentIndices = ind;

        // create columns
        for( int i = 0; i < k; i++ ) {

            String name = (String) searchTypes.elementAt( i );
            // Width and alignment are looked up by column name and must be stored as Integer, or
            // the cast fails.
            m_columns[i] = new ColumnData( name, name, (Integer) columnWidths.get( name ),
                                           (Integer) columnAlign.get( name ) );
        }

        // copy rows to m_vector and m_current
        for( int i = 0; i < data.size(); i++ ) {

            BlastLineData temp = new BlastLineData();
            DataBlock block = data.getData( i );

            temp.name = block.getName();
            temp.accession = block.getAccession();
            temp.description = block.getDescription();
            temp.evalue = block.getEvalue();

            // The key is the new line object, so getDataBlock finds the block from whatever row it
            // sits in after sorting.
            referenceHash.put( temp, block );

            m_vector.add( temp ); // full set
            m_current.add( temp ); // current subset
        }

        // resort the contained data
        Collections.sort( m_vector, new ResultComparator( sortColumn, sortAsc, currentIndices ) );
    }

    public int getRowCount()
    {
        // Counts every row JTable shows, blank rows included, since they live in m_current.
        return (m_current == null ? 0 : m_current.size());
    }

    public int getHiddenRowCount()
    {
        return this.hiddenRows.size();
    }

    /**
     * @return the no of lines in the currently sorted and filtered view
     */
    public int getSubsetRowCount()
    {
        // Example: 10 visible lines plus 2 blank rows give m_current size 12 and a subset count of
        // 10; hidden lines are not in m_current and so never counted here.
        int count = (m_current == null ? 0 : m_current.size());

        count -= blankRowCount;

        return count;
    }

    /**
     * @return the no of lines in the full dataset, both visible and hidden
     */
    public int getFullRowCount()
    {
        // Example: 10 lines with 3 hidden and 2 blanks give m_vector size 12 and a full count of
        // 10, while getSubsetRowCount gives 9 minus 2, which is 7.
        int count = (m_vector == null ? 0 : m_vector.size());

        count -= blankRowCount;

        return count;
    }

    public int getColumnCount()
    {
        return m_columns.length;
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public HashMap getCheckedRows()
    {
        return checkedRows;
    }

    /*
     * This is a method from AbstractTableModel - it is called automatically to discover if this cell is editable or
     * not. If it is editable, then setValueAt() should be automatically called when someone changes the value in this
     * cell.
     */
    public boolean isCellEditable( int nRow, int nColumn )
    {
        // Cells are read-only, so JTable never calls setValueAt; that method is reached only by
        // direct calls.
        return false;
    }

    public void insertBlankRow()
    {

        // A line with all fields null; getValueAt and the comparator recognise it through
        // blankRows, not its content.
        BlastLineData blank = new BlastLineData();

        m_vector.add( blank );
        m_current.add( blank );

        blankRows.add( blank );
        blankRowCount++;
    }

    public void removeBlankRow()
    {

        // Guard needed because lastElement throws on an empty vector.
        if( blankRowCount == 0 ) {
            return;
        }

        // Blank rows are removed last-in first-out.
        BlastLineData line = (BlastLineData) blankRows.lastElement();

        if( blankRows.contains( line ) ) {

            m_vector.remove( line );
            m_current.remove( line );

            blankRows.remove( line );
            blankRowCount--;
        }
    }

    public int getBlankRowCount()
    {
        return blankRowCount;
    }

    public void displayLine( BlastLineData data, int index )
    {
        // Only a line earlier passed to hideLine is restored; index is a position in m_current and
        // must not exceed its size.
        if( hiddenRows.contains( data ) ) {
            hiddenRows.remove( data );
            m_current.insertElementAt( data, index );
        }
    }

    public void hideLine( BlastLineData data )
    {
        // Hiding an already hidden line does nothing, so hiddenRows holds no duplicates.
        if( !hiddenRows.contains( data ) ) {
            hiddenRows.add( data );
            m_current.remove( data );
        }
    }

    public void resort()
    {
        // Sorts only the visible list with the current column and direction; hidden lines are
        // placed again by displayLine's index.
        Collections.sort( m_current, new ResultComparator( sortColumn, sortAsc, currentIndices ) );
    }

    /**
     * returns the value of the cell for the sorted and filtered view
     */
    public Object getValueAt( int nRow, int nColumn )
    {

        // Out-of-range rows yield an empty string instead of an exception.
        if( nRow < 0 || nRow >= getRowCount() ) {
            return "";
        }

        BlastLineData data = (BlastLineData) m_current.elementAt( nRow );

        // blank rows show as a single space
        if( blankRows.contains( data ) ) {
            return " ";
        }

        switch( nColumn ) {
            case COL_NAME:
                return data.name;
            case COL_ACCESSION:
                return data.accession;
            case COL_DESCRIPTION:
                return data.description;
            case COL_EVALUE:
                return data.evalue;
            default:
                return "";
        }
    }

    /**
     * returns the value of the cell for the full dataset, visible and hidden lines
     */
    public Object getFullValueAt( int nRow, int nColumn )
    {

        // The bound excludes the blank count, so the last rows of m_vector beyond it return an
        // empty string.
        if( nRow < 0 || nRow >= getFullRowCount() ) {
            return "";
        }

        BlastLineData data = (BlastLineData) m_vector.elementAt( nRow );

        // blank rows show as a single space
        if( blankRows.contains( data ) ) {
            return " ";
        }

        switch( nColumn ) {
            case COL_NAME:
                return data.name;
            case COL_ACCESSION:
                return data.accession;
            case COL_DESCRIPTION:
                return data.description;
            case COL_EVALUE:
                return data.evalue;
            default:
                return "";
        }
    }

    public void setValueAt( Object value, int nRow, int nCol )
    {
        // ignore out-of-range rows and null values
        if (nRow >= 0 && nRow < getRowCount() &&  value != null) {
           
            // The value is cast to String, so any other type throws ClassCastException; an unknown
            // column is ignored.
            BlastLineData data = (BlastLineData) m_current.elementAt( nRow );

            // blank rows are not editable
            if( blankRows.contains( data ) ) {
                return;
            }

            switch( nCol ) {
                case COL_NAME:
                    data.name = (String) value;
                    break;
                case COL_ACCESSION:
                    data.accession = (String) value;
                    break;
                case COL_DESCRIPTION:
                    data.description = (String) value;
                    break;
                case COL_EVALUE:
                    data.evalue = (String) value;
                    break;
            }
        }
    }

    public void insert( BlastLineData d, int nRow )
    {
        // Out-of-range positions are clamped: -3 becomes 0, and 50 on a list of 12 becomes 12, an
        // append; only m_vector changes.
        if( nRow < 0 ) {
            nRow = 0;
        }

        if( nRow > m_vector.size() ) {
            nRow = m_vector.size();
        }

        m_vector.insertElementAt( d, nRow );

    }

    public boolean delete( int nRow )
    {
        // Returns false rather than throwing; nRow indexes the full list, not the visible one.
        if( nRow < 0 || nRow >= m_vector.size() ) {
            return false;
        }

        m_vector.remove( nRow );

        return true;
    }

    public Vector getData()
    {
        // Returns the live full list, so changes made through it affect the model.
        return m_vector;
    }

    public BlastLineData getRow( int nRow )
    {
        // Indexes the full list, whereas getDataBlock indexes the visible list.
        return (BlastLineData) m_vector.elementAt( nRow );
    }

    /** gets the DataBlock associated with the given row of the current view */
    public DataBlock getDataBlock( int nRow )
    {
        // Yields null for a row whose line has no block, such as a blank row.
        return (DataBlock) (referenceHash.get( m_current.elementAt( nRow ) ));
    }

    public String getTitle()
    {
        return "BLAST search: result set";
    }

    public String getColumnName( int column )
    {
        String str = m_columns[column].getHeaderTitle();

        // Example: sorting descending on the e-value column shows its header followed by " <<".
        if( column == this.sortColumn ) {
            str += (sortAsc ? " >>" : " <<");
        }

        return str;
    }

    class ColumnListener extends MouseAdapter
    {
        protected JTable m_table = null;

        public ColumnListener( JTable table )
        {
            m_table = table;
        }

        public void mouseClicked( MouseEvent e )
        {
            TableColumnModel model = m_table.getColumnModel();

            // getColumnIndexAtX gives -1 when the click is off every column; the view index is
            // turned into a model index so reordered columns still sort the right field.
            int columnModelIndex = model.getColumnIndexAtX( e.getX() );
            int modelIndex = columnModelIndex < 0 ? -1 : model.getColumn( columnModelIndex ).getModelIndex();

            if( modelIndex < 0 ) {
                return;
            }

            // A second click on the same column flips direction; a new column always starts
            // ascending.
            if( sortColumn == modelIndex ) {
                sortAsc = !sortAsc;
            }
            else {
                sortColumn = modelIndex;
                sortAsc = true;
            }

            // Every header is relabelled so the marker leaves the previous sort column.
            for( int i = 0; i < currentColumns.size(); i++ ) {
                TableColumn column = ((TableColumn) currentColumns.elementAt( i ));

                column.setHeaderValue( getColumnName( column.getModelIndex() ) );
            }

            m_table.getTableHeader().repaint();

            // Only the visible list is sorted; tableChanged with a plain model event tells the
            // table all rows may have changed.
            Collections.sort( m_current, new ResultComparator( modelIndex, sortAsc, currentIndices ) );

            m_table.tableChanged( new TableModelEvent( BlastResultData.this ) );
            m_table.repaint();
        }
    }

    /**
     * result line comparator
     */
    class ResultComparator implements Comparator
    {
        protected int m_sortCol;

        protected boolean m_sortAsc;

        protected Vector currentIndices;

        public ResultComparator( int sortCol, boolean sortAsc, Vector curInd )
        {
            m_sortCol = sortCol;
            m_sortAsc = sortAsc;
            currentIndices = curInd;
        }

        public int compare( Object o1, Object o2 )
        {
            // Objects of any other type compare as equal.
            if( !(o1 instanceof BlastLineData) || !(o2 instanceof BlastLineData) ) {
                return 0;
            }

            // blank rows always go to the bottom
            if( blankRows.contains( o1 ) && blankRows.contains( o2 ) ) {
                // These results are returned before the direction flip, so blank rows stay last in
                // both ascending and descending order.
                return 0;
            }
            else if( blankRows.contains( o1 ) ) {
                return 1;
            }
            else if( blankRows.contains( o2 ) ) {
                return -1;
            }

            else {

                BlastLineData v1 = (BlastLineData) o1;
                BlastLineData v2 = (BlastLineData) o2;
                int result = 0;

                try {

                    switch( m_sortCol ) {
                        case COL_NAME:
                            // Collections.sort is stable, so returning 0 for an unsortable column
                            // keeps the existing row order.
                            if( currentIndices.contains( new Integer( COL_NAME ) ) ) {
                                // String.valueOf turns a null name into "null", and upper-casing
                                // makes the order case-insensitive.
                                String d1 = String.valueOf( v1.name ).toUpperCase();
                                String d2 = String.valueOf( v2.name ).toUpperCase();

                                result = d1.compareTo( d2 );
                                break;
                            }
                            else {
                                return 0;
                            }
                        case COL_ACCESSION:
                            if( currentIndices.contains( new Integer( COL_ACCESSION ) ) ) {

                                // Null accessions, and accessions reading "null" in any case, sort
                                // after real ones in both directions because these returns skip
                                // the flip.
                                if( v1.accession == null && v2.accession == null ) {
                                    return 0;
                                }
                                else if( v1.accession == null ) {
                                    return 1;
                                }
                                else if( v2.accession == null ) {
                                    return -1;
                                }

                                String accession1 = v1.accession.trim().toUpperCase();
                                String accession2 = v2.accession.trim().toUpperCase();

                                if( accession1.equals( "NULL" ) ) {
                                    return accession2.equals( "NULL" ) ? 0 : 1;
                                }
                                else if( accession2.equals( "NULL" ) ) {
                                    return -1;
                                }
                                else if( accession1.equals( "NULL" ) && accession2.equals( "NULL" ) ) {
                                    return 0;
                                }
                                else {
                                    result = accession1.compareTo( accession2 );
                                    break;
                                }
                            }
                            else {
                                return 0;
                            }
                        case COL_DESCRIPTION:
                            if( currentIndices.contains( new Integer( COL_DESCRIPTION ) ) ) {
                                String d1 = String.valueOf( v1.description ).toUpperCase();
                                String d2 = String.valueOf( v2.description ).toUpperCase();

                                result = d1.compareTo( d2 );
                                break;
                            }
                            else {
                                return 0;
                            }
                        case COL_EVALUE:
                            if( currentIndices.contains( new Integer( COL_EVALUE ) ) ) {
                                // compare e-values as numbers; a missing one or one that is not a
                                // number counts as infinite, above every number; "e-150" stands for 1e-150
                                String d1 = String.valueOf( v1.evalue ).toUpperCase();
                                String d2 = String.valueOf( v2.evalue ).toUpperCase();
                                double n1 = Double.POSITIVE_INFINITY, n2 = Double.POSITIVE_INFINITY;
                                try { n1 = Double.parseDouble( d1.startsWith( "E" ) ? "1" + d1 : d1 ); } catch( NumberFormatException ex ) { }
                                try { n2 = Double.parseDouble( d2.startsWith( "E" ) ? "1" + d2 : d2 ); } catch( NumberFormatException ex ) { }
                                // Two unparsable e-values are both infinite and compare equal.
                                result = (n1 < n2) ? -1 : ((n1 > n2) ? 1 : 0 );
                                break;
                            }
                            else {
                                return 0;
                            }
                    }
                }
                catch( NumberFormatException ex ) { // e-value is not a number
                    return 0;
                }
                catch( NullPointerException e ) { // a compared field is null
                    return 0;
                }

                // The result is negated when the model's sortAsc field is false.
                if( !sortAsc ) {
                    result = -result;
                }

                return result;
            }
        }

        public boolean equals( Object obj )
        {
            if( !(obj instanceof ResultComparator) ) {
                return false;
            }

            ResultComparator compObj = (ResultComparator) obj;

            // Equality depends on sort column and direction only, not on currentIndices.
            return (compObj.m_sortCol == m_sortCol && compObj.m_sortAsc == m_sortAsc);
        }
    }
}
