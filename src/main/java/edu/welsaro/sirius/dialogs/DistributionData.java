package edu.welsaro.sirius.dialogs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Table model showing, for a position in the alignment, the residue counts per organism for each amino acid, with a
 * Total row and a Total column.
 */

class DistributionData extends AbstractTableModel
{
    /**
     * Column layout: 0 is Organism, 1 to 21 follow the aminoacids order, and the last is Total,
     * giving 23 columns.
     */
    public DistributionColumnData m_columns[] = null;

    /** map: amino acid to a map of organism to residue count */
    protected HashMap m_hash;

    /** total residues at the position of interest */
    protected int m_total = 0;

    /** the total number of rows to be shown, including the data rows as well as the user-inserted ones */
    protected int totalRows = 0;

    /** the total number of rows containing useful data, i.e. no user-inserted empty rows. */
    protected int dataRows = 0;

    private static final int WIDTH = 65;

    private static final int ALIGNMENT = SwingConstants.CENTER;

    /**
     * The order here fixes the column order, and column n shows aminoacids[n - 1]. The constructor
     * expects the data map to hold an entry for every symbol, including the gap "-".
     */
    private String[] aminoacids = { "A", "C", "D", "E", "F", "G", "H", "I", "K", "L",
                                    "M", "N", "P", "Q", "R", "S", "T", "V", "W", "Y", "-" };

    /**
     * Organisms named here come first, in this order. All others follow alphabetically.
     */
    private static String[] organismList = new String[] { "Homo sapiens", "Mus musculus", "Drosophila melanogaster",
                                                          "Caenorhabditis elegans", "Saccharomyces cerevisiae", "Arabidopsis thaliana",
                                                          "Gallus gallus", "Rattus norvegicus", "Xenopus laevis", "Oryza sativa", "Other" };

    private Vector organisms = new Vector();

    /**
     * Constructor from a map of amino acid to per-organism counts, and the total residue count.
     */
    public DistributionData( HashMap data, int total )
    {
        m_total = total;

        int k = aminoacids.length;
        m_columns = new DistributionColumnData[k + 2];
        m_columns[0] = new DistributionColumnData( "Organism", 500, SwingConstants.LEFT );
        for( int i = 0; i < k; i++ ) {
            m_columns[i + 1] = new DistributionColumnData( aminoacids[i], WIDTH, ALIGNMENT );
        }
        m_columns[k + 1] = new DistributionColumnData( "Total", WIDTH, ALIGNMENT );

        m_hash = data;

        // Fetch the whole organisms. Different aminoacid might have different
        // set of organisms.
        HashMap tempOrg = new HashMap();
        // Merges the organism keys of all amino acid maps. tempOrg acts as a set, so an organism
        // seen under several amino acids appears once.
        for( int j = 0; j < aminoacids.length; j++ ) {
            HashMap temp = (HashMap) m_hash.get( aminoacids[j] );
            Set keys = temp.keySet();
            Iterator it = keys.iterator();
            while( it.hasNext() ) {
                tempOrg.put( it.next(), "" );
            }
        }
        Vector temp = new Vector();
        Set keys = tempOrg.keySet();
        Iterator it = keys.iterator();
        while( it.hasNext() ) {
            temp.add( it.next() );
        }

        // Natural ordering, so the organism keys must be mutually comparable, such as Strings. Row
        // lookup later casts them to String.
        Collections.sort( temp );

        // ordered list of organisms. Where possible, show the major
        // organisms first.
        for( int i = 0; i < organismList.length; i++ ) { // iterate through the main organisms
            if( temp.contains( organismList[i] ) ) {
                organisms.add( organismList[i] );
            }
        }

        // remove the major organisms detected from the temp vector, which is alphabetically sorted.
        for( int i = temp.size() - 1; i >= 0; i-- ) {
            if( organisms.contains( temp.elementAt( i ) ) ) {
                temp.removeElementAt( i );
            }
        }
        organisms.addAll( temp );

        // For example, 3 organisms give dataRows 4, with the Total row at index 3.
        dataRows = organisms.size() + 1; // one row more for Total
        totalRows = dataRows; // now no user-inserted rows yet, so the number of total rows is the same as data rows
    }

    /**
     * Blank rows are appended after the Total row and display as a single space.
     */
    public void addBlanks( int blanks )
    {
        totalRows += blanks;
    }

    public int getRowCount()
    {
        return (m_hash == null ? 0 : totalRows);
    }

    public int getDataRowCount()
    {
        return dataRows;
    }

    public int getColumnCount()
    {
        return m_columns.length;
    }

    public String getColumnName( int column )
    {
        return m_columns[column].getTitle();
    }

    public boolean isCellEditable( int nRow, int nColumn )
    {
        return false;
    }

    public Object getValueAt( int nRow, int nColumn )
    {
        if( nRow < 0 || nRow > getRowCount() ) {
            return "";
        }

        if( nRow > getDataRowCount() - 1 ) {
            return " "; // for final white rows
        }

        // 22 is the last column index, aminoacids.length + 1.
        if( nColumn < 0 || nColumn > 22 ) {
            return "";
        }

        if( nRow == getDataRowCount() - 1 ) {
            // last data row is the Total row,
            // which is the sum of all rows above.
            if( nColumn == 0 ) {
                return "Total"; // first cell is a string.
            }
            else if( nColumn == getColumnCount() - 1 ) {
                // m_total is the value passed in, not recomputed, so it may differ from the sum of
                // the amino acid totals beside it.
                return new Integer( m_total ); // this is the accumulative total, used for verification of the total.
            }
            else { // Total line, now in a cell under an aminoacid
                   // calculate the value of this cell, by adding up the values of all organisms for that aminoacid
                int totalCount = 0;
                // Sums each organism row through getValueAt. Organisms with no count for this
                // amino acid return null and are skipped.
                for( int m = 0; m < getDataRowCount() - 1; m++ ) {
                    Integer count = (Integer) getValueAt( m, nColumn );
                    if( count != null ) {
                        totalCount += count.intValue();
                    }
                }
                return new Integer( totalCount );
            }
        }

        // Go below only when data line, not including the last Total line.
        String organism = (String) organisms.elementAt( nRow );
        if( nColumn == 0 ) { // organism name
            return organism;
        }
        else if( nColumn == getColumnCount() - 1 ) { // Total column
            int totalCount = 0;
            // Sums columns 1 to 21 of this row. Missing counts are skipped.
            for( int m = 1; m < getColumnCount() - 1; m++ ) {
                Integer count = (Integer) getValueAt( nRow, m );
                if( count != null ) {
                    totalCount += count.intValue();
                }
            }
            return new Integer( totalCount );
        }

        // return the count of a specific organism for an amino acid
        String aa = aminoacids[nColumn - 1];

        HashMap temp = (HashMap) m_hash.get( aa );
        // Null when the organism has no entry for this amino acid. Stored counts are read as
        // Integer by both Total sums.
        return temp.get( organism ); // from 2nd column, with 'Organism' being the first.

    }

    public String getTitle()
    {
        return "Residue distribution profile at selected position in the alignment";
    }
}
