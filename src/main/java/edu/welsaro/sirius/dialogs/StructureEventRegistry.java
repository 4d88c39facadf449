package edu.welsaro.sirius.dialogs;

/**
 * StructureEvent constants
 *  
 */

public class StructureEventRegistry
{
    /** StructureEvent eventType to create a bond */
    public static final int CREATE_BOND = 0;

    /** StructureEvent eventType to break a bond */
    public static final int BREAK_BOND = 1;

    /** StructureEvent eventType to replace an atom */
    public static final int REPLACE_ATOM = 2;

    /** StructureEvent eventType to delete an atom */
    public static final int DELETE_ATOM = 3;

    /** StructureEvent eventType to rotate a bond */
    public static final int ROTATE_BOND = 4;

    /** StructureEvent eventType to select an atom */
    public static final int SELECT_ATOM = 5;

}
