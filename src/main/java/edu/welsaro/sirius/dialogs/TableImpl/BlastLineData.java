package edu.welsaro.sirius.dialogs.TableImpl;

/**
 * This object represents each line of the final result of the BLAST search, i.e. each line in the Result table.
 * Structure: <Name of Sequence><Accession><Description><e-value>
 * 
 */
public class BlastLineData extends LineData
{
    /** Entry name */
    public String name;

    /** Description */
    public String description;

    /** Final e-value */
    public String evalue;

    /** Accession number */
    public String accession;

    /**
     * Leaves all four fields null. Blank rows use this form, and the result constructor fills the
     * fields afterwards.
     */
    public BlastLineData()
    {
        super();
    }

    /**
     * Argument order is name, accession, description, evalue, not the order the fields are
     * declared in.
     */
    public BlastLineData( String name, String accession, String description, String evalue )
    {
        this.name = name;
        this.accession = accession;
        this.description = description;
        this.evalue = evalue;
    }
}
