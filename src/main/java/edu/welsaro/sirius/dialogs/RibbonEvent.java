package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by Ribbon dialog
 *  
 */

public class RibbonEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** whether to turn ribbon on/off */
    public boolean status = true;

    /** component name to modify */
    public String componentId;

    /** ribbon type */
    public int ribbonType = 0;

    /** ribbon quality */
    public float ribbonQuality = 1.0f;

    /** ribbon diameter */
    public float ribbonDiameter = 1.0f;

    /** dummy property, getSetFlag always returns 0 */
    public int setFlag = 1;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** constructor */
    public RibbonEvent( DisplayDialog d )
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
        // Always 0. The setFlag field starts at 1 but is never read by this class.
        return 0;
    }

}
