package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

/**
 * Event sent by weight dialog
 *  
 */

public class WeightEvent implements DisplayDialogEvent
{
    private DisplayDialog parent = null;

    /** parameter set to change */
    public int setFlag;

    /** component name to modify */
    public String componentId;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** weight setting */
    public float weight;

    /** constructor */
    public WeightEvent( DisplayDialog d )
    {
        // Stores the creating dialog for getSource.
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
        // Reports the setFlag assigned by the sender, or 0 if it was never set.
        return setFlag;
    }

}
