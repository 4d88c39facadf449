package edu.welsaro.sirius.dialogs;

import java.util.Vector;

/**
 * Event for modifying the protein structure (insert,delete,change)
 *  
 */

public class StructureEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    // for select and delete ops
    /** atom labels corresponding to atoms */
    public Vector atomLabels = new Vector();

    /** atoms selected for select/delete */
    public Vector atoms = new Vector();

    // new element to create
    public String element; // for replace

    // flag to indicate type of op (see StructureEventRegistry)
    public int eventType = -1;

    public boolean check = false;

    public double value = 0f;

    /** constructor */
    public StructureEvent( DisplayDialog d )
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
        // Always 0. Callers tell structure operations apart by eventType, whose -1 default matches
        // none of the StructureEventRegistry constants 0 to 5.
        return 0;
    }

}
