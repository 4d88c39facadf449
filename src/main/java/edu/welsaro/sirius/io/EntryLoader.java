package edu.welsaro.sirius.io;

/**
 * The base interface for EntryLoaders of the EntryFactory. The methods implemented
 * in this class provide basic functionality for identifying and naming Loaders.
 * This helps provide an indexing interface for a table of EntryLoaders.
 */
public interface EntryLoader {
    /** 
     * Necessary for enumerating a set of EntryLoaders by name
     */
    public String getLoaderName();

    /**
     * This loads a named entry.
     */
    public Entry load(String name, int model);

    /**
     * Checks if this loader can load without performing the operation.
     */
    public boolean canLoad(String name);

    /**
     * Returns the data type handled by this loader.
     */
    public int getDataType();
}
