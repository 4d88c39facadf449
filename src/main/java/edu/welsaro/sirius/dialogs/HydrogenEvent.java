package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by Hydrogen dialog
 *  
 */

public class HydrogenEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** added or removed hydrogens */
    public int setFlag;

    /** added or removed hydrogen flags */
    public int phFlag;

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** ph level for H computation */
    public float pH;

    /** constructor */
    public HydrogenEvent( DisplayDialog d )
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
