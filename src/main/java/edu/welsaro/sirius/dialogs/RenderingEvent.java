package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by rendering dialog
 *  
 */

public class RenderingEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** parameter set to change */
    public int setFlag;

    /** atomic style of displayed component (wire, ball, etc.) */
    public short styleFlag;

    /** graphical quality of displayed component */
    public short qualityFlag;

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** constructor */
    public RenderingEvent( DisplayDialog d )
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
