package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by visibility dialog
 *  
 */

public class VisibilityEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** parameter set to change */
    public int setFlag;

    /** visiblility param */
    public int visFlag; // visible or invisible

    /** visiblility param */
    public int typeFlag; // chain, residue, glycosyl

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** aux component */
    public boolean aux;

    /** constructor */
    public VisibilityEvent( DisplayDialog d )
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
        // Reports whatever the sender assigned to setFlag, or 0 if it was never set.
        return setFlag;
    }

}
