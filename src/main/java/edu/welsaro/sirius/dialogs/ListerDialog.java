package edu.welsaro.sirius.dialogs;

import edu.welsaro.sirius.io.Entry;

/**
 * A dialog from which entries can be removed.
 */

public interface ListerDialog
{
    /**
     * Implementations drop the given entry from the list the dialog shows.
     */
    public void removeEntry( Entry e );

}
