package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.Atom;

import java.util.Vector;

/**
 * Event sent by steric dialog
 *  
 */

public class StericEvent implements DisplayDialogEvent
{
    private DisplayDialog parent = null;

    /** atom labels corresponding to atoms */
    public Vector atomLabels = new Vector();

    /** atoms selected for steric */
    public Atom[] atoms = new Atom[2];

    /** components containing selected atoms */
    public int[] setFlags = new int[2];

    /** numeric parameter */
    public double value = 0.1f;

    /** text of label */
    public String text;

    /** type of steric label to display */
    public int type = 0;

    /** constructor */
    public StericEvent( DisplayDialog d )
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
        // Only the first atom's flag is reported. setFlags[1] is reachable only through the field.
        return setFlags[0];
    }

}
