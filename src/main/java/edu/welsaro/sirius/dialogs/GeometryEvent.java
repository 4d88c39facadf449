package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.Atom;

import java.util.Vector;

/**
 * Event sent by geometry dialog
 *  
 */

public class GeometryEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** atom labels corresponding to atoms */
    public Vector atomLabels = new Vector();

    /** atoms selected for geometry */
    public Vector atoms = new Vector();

    /** bond order for geometry bond (min: 1) */
    public float bondOrder = 1.0f;

    /** molecular orbital geometry */
    public short hybridization = Atom.SP3;

    /** sphere radius */
    public float radius = 0;

    /** constructor */
    public GeometryEvent( DisplayDialog d )
    {
        parent = d;
    }

    /** parent object */
    public DisplayDialog getSource()
    {
        return parent;
    }

    /** flag for component to modify */
    public int getSetFlag()
    {
        // Always 0, because this event has no setFlag field to report.
        return 0;
    }

}
