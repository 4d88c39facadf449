package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event class for view menu operations
 *  
 */

public class ViewEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** distance for viewer movement operations */
    public float radius = 1.0f;

    /** flag for viewer operations */
    public boolean flag = false;

    /** dummy property, getSetFlag always returns 0 */
    public int setFlag = 0;

    /** constructor */
    public ViewEvent( DisplayDialog d )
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
        // Always 0, matching the setFlag default. A value assigned to the field is not reported
        // here.
        return 0;
    }

}
