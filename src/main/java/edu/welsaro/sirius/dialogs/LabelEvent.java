package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by label dialog
 *  
 */

public class LabelEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** parameter set to change */
    public int setFlag;

    /** label params */
    public int typeFlag;

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** aux component */
    public boolean aux;

    /** label text */
    public String text;

    /** constructor */
    public LabelEvent( DisplayDialog d )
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
