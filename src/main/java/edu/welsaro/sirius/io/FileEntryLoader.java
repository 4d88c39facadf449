package edu.welsaro.sirius.io;

import java.io.File;
import java.net.URL;

/**
 * The File and URL overloads add to EntryLoader; EntryFactory calls canLoad before load on each
 * registered loader.
 */
public interface FileEntryLoader extends EntryLoader {
    /**
     * Loads a File that has been opened.
     */
    public Entry load(File f, int model);

    /**
     * Checks if this loader can load without performing the operation.
     */
    public boolean canLoad(File f);

    /**
     * Loads a URL that has been opened.
     */
    public Entry load(URL u, int model);

    /**
     * Checks if this loader can load without performing the operation.
     */
    public boolean canLoad(URL u);
}
