/*
 * Keeps a static registry of file loaders keyed by their display names, filled with six default
 * loaders when the class initializes. Each load overload walks the registered loaders and gives
 * the input to the first loader whose canLoad accepts it, returning null when none does. Fragment
 * requests go to one shared FragmentLoader.
 */
package edu.welsaro.sirius.io;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides an interface for loading different kinds of data from files or
 * files specified by URLs.
 */
public class EntryFactory {
    /**
     * Maps each loader name to its loader; name lookups and all three load overloads go through
     * it.
     */
    private static Hashtable fileEntryLoaders;
    /**
     * Names in insertion order, kept beside the table because Hashtable enumeration has no defined
     * order.
     */
    private static Vector order;
    private static FragmentLoader fragmentLoader;
    
    static {
        // The collections are created before the addEntryLoader calls below, which put into them.
        fileEntryLoaders = new Hashtable();
        order = new Vector();
        fragmentLoader = new FragmentLoader();
        
        // Set default Loaders
        addEntryLoader(new PdbEntryLoader());
        addEntryLoader(new Mol2EntryLoader());
        addEntryLoader(new SDFEntryLoader());
        addEntryLoader(new FastaEntryLoader());
        addEntryLoader(new AlnEntryLoader());
        addEntryLoader(new MsfEntryLoader());
    }

    /**
     * Copies the keys into an array sized from size(), in the table's own enumeration order.
     */
    private static String[] getHashNames(Hashtable hash) {
        int count = hash.size();
        String[] out = new String[count];
        Enumeration e = hash.keys();

        int i = 0;
        while (e.hasMoreElements()) {
            out[i] = (String) e.nextElement();
            i++;
        }

        return out;
    }

    /**
     * Returns the names of the available FileEntryLoaders in the order
     * they were added.
     */
    public static String[] getFileEntryLoaderNames() {
        String[] out = new String[order.size()];
        for (int i=0; i < order.size(); i++) {
            out[i] = (String)order.get(i);
        }

        return out;
    }

    /** 
     * Returns a FileEntryLoader by name.
     */
    public static FileEntryLoader getFileEntryLoader(String name) {
        return (FileEntryLoader)fileEntryLoaders.get(name);
    }

    /**
     * Add a FileEntryLoader to the factory.
     */
    public static void addEntryLoader(EntryLoader loader) {
        String name = loader.getLoaderName();
        // Loaders that are not FileEntryLoaders are ignored. Adding a name twice replaces the
        // loader in the table but lists the name twice in order.
        if (loader instanceof FileEntryLoader) {
            fileEntryLoaders.put(name, loader);
            order.add(name);
        }
    }

    /** 
     * Remove a FileEntryLoader from the factory
     */
    public static void removeEntryLoader(String name) {
        fileEntryLoaders.remove(name);
        // Vector.remove(Object) drops only the first matching name.
        order.remove(name);
    }

    /**
     * Load a File object with an Entry.
     */
    public static Entry load(File f, int model) {
        // The first loader whose canLoad accepts the file decides, and its result, even null, is
        // returned without trying the rest.
        Enumeration e = fileEntryLoaders.elements();
        while (e.hasMoreElements()) {
            FileEntryLoader opening = (FileEntryLoader) e.nextElement();
            if (opening.canLoad(f)) {
                try {
                    return opening.load(f, model);
                } catch (NumberFormatException nfe) {
                    throw nfe;
                }
            }
        }

        return null;
    }

    /**
     * Load a URL with an Entry.
     */
    public static Entry load(URL u, int model) {
        Enumeration e = fileEntryLoaders.elements();
        while (e.hasMoreElements()) {
            FileEntryLoader opening = (FileEntryLoader) e.nextElement();
            if (opening.canLoad(u)) {
                return opening.load(u, model);
            }
        }

        return null;
    }

    /**
     * Load an Entry using a string representing a filename or URL.
     */
    public static Entry load(String file, int model) {
        Enumeration e = fileEntryLoaders.elements();
        while (e.hasMoreElements()) {
            FileEntryLoader opening = (FileEntryLoader) e.nextElement();
            if (opening.canLoad(file)) {
                return opening.load(file, model);
            }
        }

        System.err.println("EntryFactory.load: no loader match");
        return null;
    }
    
    public static FragmentEntry loadFragment(String id) {
        return fragmentLoader.loadFragment(id);
    }
    
    public static Hashtable loadFragmentComponents(String fragmentId) {
    	try {
    	    int id = Integer.parseInt(fragmentId);
    	    // The number only sets the flag: "42" passes true and "150" passes false, while text
    	    // such as "ab" prints a stack trace and returns null.
    	    return fragmentLoader.loadFragmentComponents(fragmentId, id<101);
    	}
    	catch (NumberFormatException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
}
