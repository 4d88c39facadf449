/*
 * Table model for the citations of a PubMed search. Each DataBlock becomes a PubmedLineData row,
 * stored in m_vector and in the view m_current, and referenceHash leads each row back to its
 * block. Blank filler rows are appended to both vectors and listed in blankRows, so getValueAt
 * shows them as a space and the comparator keeps them last. A ColumnListener on the table header
 * changes sortColumn or sortAsc, relabels currentColumns, re-sorts m_current only and signals a
 * full table change. Cells are read by the fixed COL_ positions, so searchTypes must name author,
 * year, journal and title in that order.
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
 * Table model for the result set of a PubMed search: author, year, journal and title, sortable
 * by each, with blank rows appended to fill the view.
 */
class PubmedResultData extends AbstractTableModel
{
    /**
     * One entry per searchTypes name; that name serves as both the model title and the header
     * title.
     */
    public ColumnData m_columns[];

    /** contained records from a dataset */
    protected Vector m_vector;

    /** the currently sorted view */
    protected Vector m_current;

    /**
     * Results start sorted by year, newest first; a click on another header sorts that column
     * ascending, a second click reverses it.
     */
    protected int sortColumn = COL_YEAR;

    /**
     * False means descending, so the first view lists the newest year first.
     */
    protected boolean sortAsc = false;

    /** TableColumns whose headers are rewritten after each sort so the direction marker moves */
    protected Vector currentColumns;

    /**
     * Always equals blankRows.size(); insertBlankRow and removeBlankRow change both together.
     */
    protected int blankRowCount = 0;

    /** the blank rows, kept last in both vectors */
    protected Vector blankRows = new Vector();

    /** line object to the DataBlock it was built from */
    private HashMap referenceHash = new HashMap();

    public static final int COL_AUTHOR = 0;

    public static final int COL_YEAR = 1;

    public static final int COL_JOURNAL = 2;

    public static final int COL_TITLE = 3;

    public PubmedResultData( DataSet data, Vector searchTypes, HashMap columnWidths, HashMap columnAlign,
                             Vector col, Vector ind )
    {
        // columnWidths and columnAlign need an Integer for every name, because ColumnData unboxes
        // both and a missing entry throws NullPointerException.
        int k = searchTypes.size();
        m_columns = new ColumnData[k];
        m_vector = new Vector();
        m_current = new Vector();
        currentColumns = col;

        for( int i = 0; i < k; i++ ) {
            String name = (String) searchTypes.elementAt( i );
            m_columns[i] = new ColumnData( name, name, (Integer) columnWidths.get( name ),
                                           (Integer) columnAlign.get( name ) );
        }

        for( int i = 0; i < data.size(); i++ ) {
            DataBlock block = data.getData( i );
            PubmedLineData temp = new PubmedLineData( block.getAuthor(), block.getYear(), block.getJournal(),
                                                      block.getTitle() );
            temp.id = block.getId();

            // The row object itself is the key, so getDataBlock can go from a view element back to
            // its block.
            referenceHash.put( temp, block );

            m_vector.add( temp );
            m_current.add( temp );
        }

        // the view starts in the order the header shows
        Collections.sort( m_vector, new ResultComparator( sortColumn, sortAsc ) );
        Collections.sort( m_current, new ResultComparator( sortColumn, sortAsc ) );
    }

    public int getRowCount()
    {
        return (m_current == null ? 0 : m_current.size());
    }

    public int getColumnCount()
    {
        return m_columns.length;
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public boolean isCellEditable( int nRow, int nColumn )
    {
        return false;
    }

    public void insertBlankRow()
    {
        PubmedLineData blank = new PubmedLineData();

        // Appended last; a later re-sort keeps them last because the comparator ranks blanks after
        // every real row.
        m_vector.add( blank );
        m_current.add( blank );

        blankRows.add( blank );
        blankRowCount++;
    }

    public void removeBlankRow()
    {
        if( blankRowCount == 0 ) {
            return;
        }

        // Removes the most recently inserted blank from both vectors and from the list.
        PubmedLineData line = (PubmedLineData) blankRows.lastElement();

        m_vector.remove( line );
        m_current.remove( line );

        blankRows.remove( line );
        blankRowCount--;
    }

    public int getBlankRowCount()
    {
        return blankRowCount;
    }

    /**
     * returns the value of the cell in the sorted view; blank rows show a single space
     */
    public Object getValueAt( int nRow, int nColumn )
    {
        // A row outside the view yields an empty string instead of an exception.
        if( nRow < 0 || nRow >= getRowCount() ) {
            return "";
        }

        PubmedLineData data = (PubmedLineData) m_current.elementAt( nRow );

        if( blankRows.contains( data ) ) {
            return " ";
        }

        switch( nColumn ) {
            case COL_AUTHOR:
                return data.author;
            case COL_YEAR:
                return data.year;
            case COL_JOURNAL:
                return data.journal;
            case COL_TITLE:
                return data.title;
            default:
                return "";
        }
    }

    /** gets the DataBlock associated with the given row of the current view */
    public DataBlock getDataBlock( int nRow )
    {
        // A blank row has no block, so this returns null; an index outside the view throws
        // ArrayIndexOutOfBoundsException.
        return (DataBlock) (referenceHash.get( m_current.elementAt( nRow ) ));
    }

    public String getColumnName( int column )
    {
        String str = m_columns[column].getHeaderTitle();

        if( column == this.sortColumn ) {
            // At construction a column titled "Year" reads "Year <<"; after one click on it, it
            // reads "Year >>".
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

            int columnModelIndex = model.getColumnIndexAtX( e.getX() );
            // A click to the right of the last column gives -1.
            if( columnModelIndex < 0 ) {
                return;
            }
            // Converts the view position to the model index, which differs once columns have been
            // dragged.
            int modelIndex = model.getColumn( columnModelIndex ).getModelIndex();

            // Clicking Year while Year is sorted descending switches it to ascending; clicking
            // Title instead sorts Title ascending.
            if( sortColumn == modelIndex ) {
                sortAsc = !sortAsc;
            }
            else {
                sortColumn = modelIndex;
                sortAsc = true;
            }

            // Every header is rewritten, so the previously sorted column loses its marker.
            for( int i = 0; i < currentColumns.size(); i++ ) {
                TableColumn column = ((TableColumn) currentColumns.elementAt( i ));

                column.setHeaderValue( getColumnName( column.getModelIndex() ) );
            }

            m_table.getTableHeader().repaint();

            Collections.sort( m_current, new ResultComparator( sortColumn, sortAsc ) );

            // An event with only a source tells the table that all rows may have changed.
            m_table.tableChanged( new TableModelEvent( PubmedResultData.this ) );
            m_table.repaint();
        }
    }

    /**
     * Year compares as a number, the other columns as text in any case. Blank rows and missing
     * values stay last in both directions.
     */
    class ResultComparator implements Comparator
    {
        protected int m_sortCol;

        protected boolean m_sortAsc;

        public ResultComparator( int sortCol, boolean sortAsc )
        {
            m_sortCol = sortCol;
            m_sortAsc = sortAsc;
        }

        public int compare( Object o1, Object o2 )
        {
            boolean blank1 = blankRows.contains( o1 ), blank2 = blankRows.contains( o2 );
            // This returns before the sign flip below, so blank rows stay last in both directions.
            if( blank1 || blank2 ) {
                return (blank1 == blank2) ? 0 : (blank1 ? 1 : -1);
            }

            String s1 = field( (PubmedLineData) o1 ), s2 = field( (PubmedLineData) o2 );
            if( s1 == null || s2 == null ) {
                // Missing values also skip the sign flip and sort after every present value.
                return (s1 == s2) ? 0 : (s1 == null ? 1 : -1);
            }

            int result;
            if( m_sortCol == COL_YEAR ) {
                try {
                    // For example, "2004" against "1998" gives a positive result, so 2004 comes
                    // later ascending and first descending.
                    result = Integer.compare( Integer.parseInt( s1.trim() ), Integer.parseInt( s2.trim() ) );
                }
                catch( NumberFormatException ex ) {
                    // If either year is not a whole number, this pair is compared as text instead.
                    result = s1.compareToIgnoreCase( s2 );
                }
            }
            else {
                result = s1.compareToIgnoreCase( s2 );
            }

            return m_sortAsc ? result : -result;
        }

        private String field( PubmedLineData line )
        {
            switch( m_sortCol ) {
                case COL_AUTHOR:
                    return line.author;
                case COL_YEAR:
                    return line.year;
                case COL_JOURNAL:
                    return line.journal;
                case COL_TITLE:
                    return line.title;
                default:
                    // For an unknown column every value is null, so all rows compare as equal and
                    // keep their order.
                    return null;
            }
        }
    }
}
