package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

import java.awt.Color;

/**
 * Event sent by RibbonColor dialog
 *  
 */

public class RibbonColorEvent implements DisplayDialogEvent
{
    /**
     * The dialog that created this event, fixed at construction and returned by getSource.
     */
    private DisplayDialog parent = null;

    /** whether or not to colorize ribbon common to all atoms */
    public boolean commonRibbonColoring;

    /** index constant of ribbon colors */
    public int colorType;

    /** ribbon color in case of common ribbon coloring */
    public Color ribbonColor;

    /** component name to modify */
    public String componentId;

    /** not used */
    public int setFlag;

    /** component object to modify */
    public StructureComponent structureComponent;

    /** constructor */
    public RibbonColorEvent( DisplayDialog d )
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
        // Always -1, whatever is stored in setFlag. The field is never read by this class.
        return -1;
    }

}
