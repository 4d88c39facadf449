package edu.welsaro.sirius.dialogs.TableImpl;

import java.util.Vector;

/**
 * Interface to the panels in the <code>Result Dialog</code>.
 */
public interface ResultPanelCallable 
{
    /**
     * Set the display of the number of hits to the given number.
     *
     * @param number represents the number of records found.
     *
     */
    void setNumberOfHits(int number);
    
    /**
     * Send the list of selected indices.
     *
     * @param lines list of lines selected.
     */
    void setSelectedIndices(Vector lines);
}
