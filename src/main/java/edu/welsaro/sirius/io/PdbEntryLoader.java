/*
 * Parses PDB text, plain or gzip-compressed, from a path, a File or a URL into a Structure, wraps
 * it in a StructureEntry, and can also list a file's MODEL header lines. Each load overload calls
 * a loadStructure overload, which checks the name's extension, records an expected byte count for
 * progress and passes a buffered stream to the byte-level parser. The entry is then named from the
 * file name, or from that name plus the selected MODEL line. The parser collects atoms, bonds,
 * helices, turns and strands in the passComponents table, keyed by component type. It derives
 * polymer bonds residue by residue from per-residue bond tables, and ligand bonds from CONECT
 * records. The fields urlString, expectedInputBytes and currentName carry values from one step to
 * the next, so calls on one instance share them, and the finished Structure takes over the table
 * and the label.
 */
package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Helix;
import edu.welsaro.mbt.Strand;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.mbt.StructureComponentRegistry;
import edu.welsaro.mbt.Turn;
import edu.welsaro.mbt.util.Algebra;
import edu.welsaro.mbt.util.PeriodicTable;
import edu.welsaro.mbt.util.Status;
import edu.welsaro.sirius.util.DNAProperties;
import edu.welsaro.sirius.util.ProteinProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * This EntryLoader implements a PDB format file parser.
 */
public class PdbEntryLoader implements FileEntryLoader, Serializable {

    /**
     * Source label given to the next Structure. The URL paths store the full URL text here, while
     * the File path stores the base name before its last dot ("1abc" from "1abc.pdb", "1abc.pdb"
     * from "1abc.pdb.gz"). The parser appends ":" and the selected MODEL line, copies the result
     * into the Structure and sets the field back to null. load(String) and load(URL) then write
     * the full name here again.
     */
    protected String urlString;

    /**
     * Byte count that the parser divides progress by. It holds the URL's content length, which
     * URLConnection gives as -1 when unknown, or the file length, multiplied by 4 for a gzip file
     * because the parser counts inflated bytes. It starts at 1 and keeps the previous load's value
     * until overwritten.
     */
    private long expectedInputBytes = 1;

    /**
     * MODEL line of the model being parsed, trimmed, with whitespace runs collapsed to single
     * spaces ("MODEL        2" becomes "MODEL 2"). The parser resets it to null on every call, so
     * it stays null when no MODEL record matched, and the load methods then name the entry from
     * the file name instead of "tag$model". readHeaders sets it to the last MODEL line it sees,
     * without collapsing spaces.
     */
    private String currentName;

    /**
     * Letters handed out in order to atoms whose chain column is blank, one letter per block that
     * ends at a TER record or at the first water. The parser indexes this array with
     * chainIdCounter.
     */
    private String[] chainIdList = { "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z" };

    /**
     * Value that getDataType reports for every entry this loader makes.
     */
    private final int DATA_TYPE = 0;

    /**
     * this hashtable is use to pass the structure component around while
     * constructing the StructureEntry
     */
    protected Hashtable passComponents;

    /**
     * Get the name of the EntryLoader
     * 
     * @return loader name
     */
    public String getLoaderName() {
        return new String("PDB Format");
    }

    /**
     * This method loads a file referenced by filename and returns an Entry
     * object.
     * 
     * @param filename the name of the file to load
     * 
     * @return an Entry loaded according to the default filetype implemented by
     *         this class
     */
    public Entry load(String filename, int modelNumber) {
        // Tries the name as a file first, and as a URL when that gives nothing (a URL names no
        // file, so the file checks give null). A plain path is no URL and stays null.
        StructureEntry e = new StructureEntry();

        Structure s = null;

        // try to load as a file
        try {
            // new File accepts any text, and loadStructure(File) returns null unless the name ends
            // in .pdb, .PDB or .pdb.gz and names a readable, non-empty file; on null the name is
            // tried as a URL. A NumberFormatException from parsing passes straight out of this
            // method, because only NullPointerException is caught here.
            File f = new File(filename);
            s = loadStructure(f, modelNumber);
        } catch (NullPointerException npe) {
        }
        if (s == null) {
            // try to load filename using a URL
            try {
                URL u = new URL(filename);
                s = loadStructure(u, modelNumber);
                // Only the URL route records a source URL in this overload; a name that loads as a
                // file gets none.
                e.setSourceUrl(u); // this is our URL source!
            } catch (MalformedURLException murle) {
            }
        }

        if (s == null) {
            return null;
        }

        String tag = null;

        // The tag is the text after the last '/' and before the last '.': "dir/1abc.pdb.gz" gives
        // "1abc.pdb.gz", then "1abc.pdb". A last segment with no '.' makes substring(0, -1) throw,
        // and the Structure's own label is used instead.
        try {
            String temp = filename;
            int index = temp.lastIndexOf("/") + 1;
            String tUrlString = temp.substring(index);
            index = tUrlString.lastIndexOf(".");
            tag = tUrlString.substring(0, index);
        } catch (Exception ex) {
            // ignore exception
            tag = s.getUrlString();
        }
        // Written after loadStructure, which cleared the field while building the Structure, so
        // the full name stays here until the next load.
        urlString = filename;

        // currentName is non-null only when the parser matched a MODEL record for modelNumber; the
        // entry is then named "tag$MODEL n", for example "1abc$MODEL 1". Otherwise the name is the
        // path with its extension and directories cut off: where the separator is '/',
        // "data/1abc.pdb.gz" becomes "1abc".
        if (currentName == null) {
            // remove .pdb from the string if it exists
            String shortName = filename;
            // Only the exact endings ".pdb", ".PDB" and ".pdb.gz" are removed, as 4 or 7
            // characters; ".pdb.gz" does not end in ".pdb", so it reaches the second test.
            if (filename.endsWith(".pdb") || filename.endsWith(".PDB")) {
                shortName = filename.substring(0, filename.length() - 4);
            } else if (filename.endsWith(".pdb.gz")) {
                shortName = filename.substring(0, filename.length() - 7);
            }
            // if this is coming in as a file then there will be file separators
            // in the filename that should be chopped off
            if (shortName.indexOf(java.io.File.separator) > -1) {
                // Only the platform separator is cut here; load(URL) also cuts at '/' when the
                // platform separator is another character.
                int index = shortName.lastIndexOf(java.io.File.separator);
                shortName = shortName.substring(index + 1);
            }

            e.setName(shortName);
        } else {
            tag += '$' + currentName;
            e.setName(tag);
        }
        e.setStructure(s);

        return e;
    }

    /**
     * This method loads a file and returns an Entry object.
     * 
     * @param file the file to load
     * 
     * @return an Entry loaded according to the default filetype implemented by
     *         this class
     */
    public Entry load(File file, int modelNumber) {
        StructureEntry e = new StructureEntry();

        // The entry name is built from the File's path text, while the tag below comes from its
        // URL form.
        String filename = file.toString();

        Structure s = null;

        // try to load as a file
        try {
            // A NumberFormatException from a malformed numeric column is rethrown to the caller.
            // Any other exception is printed and leaves s null, so the method returns null.
            s = loadStructure(file, modelNumber);

            e.setSourceUrl(file.toURL());

        } catch (java.lang.NumberFormatException nfe) {
            throw nfe;
        } catch (Exception exe) {
            exe.printStackTrace();
        }

        if (s == null) {
            return null;
        }

        String tag = null;

        try {
            // The URL form always uses '/', so the last '/' splits off the file name on any
            // platform: ".../1abc.pdb" gives the tag "1abc".
            String temp = file.toURL().toExternalForm();
            int index = temp.lastIndexOf("/") + 1;
            String tUrlString = temp.substring(index);
            index = tUrlString.lastIndexOf(".");
            tag = tUrlString.substring(0, index);
        } catch (Exception ex) {
            // ignore exception
            tag = s.getUrlString();
        }

        // Unlike load(URL), only File.separator is cut, which matches the separator File.toString
        // uses.
        if (currentName == null) {
            // remove .pdb from the string if it exists
            String shortName = filename;
            if (filename.endsWith(".pdb") || filename.endsWith(".PDB")) {
                shortName = filename.substring(0, filename.length() - 4);
            } else if (filename.endsWith(".pdb.gz")) {
                shortName = filename.substring(0, filename.length() - 7);
            }
            // if this is coming in as a file then there will be file separators
            // in the filename that should be chopped off
            if (shortName.indexOf(java.io.File.separator) > -1) {
                int index = shortName.lastIndexOf(java.io.File.separator);
                shortName = shortName.substring(index + 1);
            }

            e.setName(shortName);
        } else {
            tag += '$' + currentName;
            e.setName(tag);
        }
        e.setStructure(s);

        return e;
    }

    /**
     * This method loads a url and returns an Entry object.
     * 
     * @param url the url to load
     * 
     * @return an Entry loaded according to the default filetype implemented by
     *         this class
     */
    public Entry load(URL url, int modelNumber) {
        StructureEntry e = new StructureEntry();

        String filename = url.toString();
        // loadStructure(URL) writes the same text again once the stream opens, and the Structure
        // it builds clears the field, so the field is null when this method returns.
        urlString = filename;

        // loadStructure(URL) catches every exception itself, so here a malformed numeric column
        // ends as null instead of reaching the caller as in the File overloads.
        Structure s = loadStructure(url, modelNumber);

        if (s == null) {
            return null;
        }

        // a structure without any residues is not loaded
        if (s.getStructureMap().getResidueCount() == 0) {
            return null;
        }

        String tag = null;

        try {
            String temp = url.toExternalForm();
            int index = temp.lastIndexOf("/") + 1;
            String tUrlString = temp.substring(index);
            index = tUrlString.lastIndexOf(".");
            tag = tUrlString.substring(0, index);
        } catch (Exception ex) {
            // ignore exception
            tag = s.getUrlString();
        }

        // The source URL is recorded only for a structure that has residues.
        e.setSourceUrl(url);

        if (currentName == null) {
            // remove .pdb from the string if it exists

            String shortName = filename;
            if (filename.endsWith(".pdb") || filename.endsWith(".PDB")) {
                shortName = filename.substring(0, filename.length() - 4);
            } else if (filename.endsWith(".pdb.gz")) {
                shortName = filename.substring(0, filename.length() - 7);
            }
            // if this is coming in as a file then there will be file separators
            // in the filename that should be chopped off
            if (shortName.indexOf(java.io.File.separator) > -1) {
                int index = shortName.lastIndexOf(java.io.File.separator);
                shortName = shortName.substring(index + 1);
            } else if (shortName.indexOf("/") > -1) {
                int index = shortName.lastIndexOf("/");
                shortName = shortName.substring(index + 1);
            }

            e.setName(shortName);
        } else {
            tag += '$' + currentName;
            e.setName(tag);
        }

        e.setStructure(s);

        return e;
    }

    /**
     * The decision rests only on the name. The endings are case-sensitive, so ".Pdb" and ".PDB.GZ"
     * are refused. The File and URL overloads also end up here.
     */
    public boolean canLoad(String filename) {
        // check the extension for a .pdb
        if (!filename.endsWith(".pdb") && !filename.endsWith(".PDB")
                && !filename.endsWith(".pdb.gz")) {
            return false;
        }

        return true;
    }

    /**
     * A missing file is refused before the name test. toURL turns the path into URL text whose
     * ending is checked; MalformedURLException is an IOException, so a bad path gives false.
     */
    public boolean canLoad(File file) {
        if (!file.exists()) {
            return false;
        }

        try {
            String path = file.toURL().toExternalForm();
            return canLoad(path);
        } catch (java.io.IOException ioe) {
            return false;
        }
    }

    /**
     * read the headers
     */
    public Vector readHeaders(File file) {
        // This local variable hides the field, so header reading never changes the expected size
        // used by a later load. It only rejects files of length 0, which File.length also reports
        // for a missing file.
        long expectedInputBytes = file.length();
        if (expectedInputBytes <= 0) {
            return null;
        }
        // the file is closed when this block ends
        try (FileInputStream fis = new FileInputStream(file)) {
            if (fis == null) {
                return null;
            }
            String tempUrlString = file.toURL().toExternalForm();
            int index = tempUrlString.lastIndexOf("/") + 1;
            String tUrlString = tempUrlString.substring(index);
            index = tUrlString.lastIndexOf(".");

            // Any name ending in ".gz" is inflated, as in loadStructure(File). The
            // try-with-resources closes the FileInputStream whether the scan returns or throws.
            BufferedInputStream bis = new BufferedInputStream(file.toString().endsWith(".gz") ? new GZIPInputStream(fis) : fis);

            // Any exception, including a bad gzip header, becomes null, which is the same result
            // the scan gives when atoms come before every MODEL record.
            return readHeaders(bis);

        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (SecurityException se) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public Vector readHeaders(URL url) {
        try {
            // No extension check is made before the connection opens, unlike loadStructure(URL),
            // so any URL is read.
            URLConnection c = url.openConnection();
            InputStream s = c.getInputStream();
            BufferedInputStream bis = null;

            if (s != null) {
                // The label is updated as a side effect even though no Structure is built; the
                // next load overwrites it.
                urlString = url.toExternalForm();
            }

            // Only ".pdb.gz" URLs are inflated. The File overload inflates any ".gz" name.
            if (url.toExternalForm().endsWith(".pdb.gz")) {
                GZIPInputStream gis = new GZIPInputStream(s);
                bis = new BufferedInputStream(gis);
            } else {
                bis = new BufferedInputStream(s);
            }
            try {
                // The finally closes the buffered stream, and with it the connection's stream,
                // whether the scan returns or throws; every exception then becomes null.
                return readHeaders(bis);
            } finally {
                bis.close();
            }

        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (SecurityException se) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * read the headers
     */
    private Vector readHeaders(BufferedInputStream bis) {

        // Scans the stream line by line and returns the MODEL lines, trimmed, in file order, for
        // example "MODEL        1" and "MODEL        2" for a two-model file. It returns null as
        // soon as an ATOM or HETATM line comes before the first MODEL, so a single-model file with
        // no MODEL records yields null, while a file with neither MODEL nor atom records yields an
        // empty Vector.
        Vector out = new Vector();
        if (bis == null) {
            return null;
        }
        // use a buffer
        byte[] buf = new byte[2048];
        // Holds the line being assembled. A line of more than 99 characters before its newline
        // overflows it, and the scan returns null.
        byte[] line = new byte[100];
        int linePos = 0;
        int bytesRead = 0;
        int lastRead = 0;
        int lines = 0;
        int readCount = 0;

        int lineNumber = 0;

        boolean model = false;

        try {
            // At end of stream lastRead is -1, so the for loop runs zero times and the while loop
            // ends. A last line without a trailing newline is therefore never examined.
            while (lastRead != -1) {

                // should read as much as we can
                try {
                    lastRead = bis.read(buf, 0, buf.length);
                    bytesRead += lastRead;
                } catch (IOException ioe) {
                    System.err.println("PDBEntryLoader.readHeaders: " + ioe);
                    return null;
                }

                // go through each byte
                for (int bufPos = 0; bufPos < lastRead; bufPos++) {

                    // Each byte, the newline included, is stored at linePos. Bytes of earlier,
                    // longer lines stay in the buffer after the newline, which is why the MODEL
                    // text below is cut at the first '\n'.
                    line[linePos] = buf[bufPos];

                    if (buf[bufPos] == '\n') {

                        // when we get here it is time to process the line

                        lines++;
                        // The reset comes before the record tests, but those tests read fixed
                        // positions of the buffer and do not use linePos.
                        linePos = 0;

                        lineNumber++;

                        // test for a MODEL statement
                        if (line[0] == 'M' && line[1] == 'O' && line[2] == 'D'
                                && line[3] == 'E' && line[4] == 'L') {
                            // Each MODEL line replaces the previous one, so after the scan
                            // currentName holds the last; loadStructure resets it again.
                            currentName = new String(line);
                            currentName = currentName.substring(0,
                                    currentName.indexOf("\n")).trim();
                            currentName.trim();
                            out.add(currentName);
                            model = true;
                        } else if (line[0] == 'A' && line[1] == 'T'
                                && line[2] == 'O' && line[3] == 'M') {
                            // atoms before any MODEL record
                            if (!model) {
                                return null;
                            }
                        } else if (line[0] == 'H' && line[1] == 'E'
                                && line[2] == 'T' && line[3] == 'A'
                                && line[4] == 'T' && line[5] == 'M') {
                            // atoms before any MODEL record
                            if (!model) {
                                return null;
                            }
                        }
                    } else {
                        linePos++;
                        // The 100-byte buffer allows at most 99 characters before the newline; the
                        // 100th character ends the scan with null.
                        if (linePos >= line.length) {
                            System.err.println("line buffer overflow!");
                            return null;
                        }
                    }
                }
            }
        } catch (Exception ieo) {
            // Any unexpected exception is printed and turned into null.
            ieo.printStackTrace();
            return null;
        }
        return out;
    }

    public Structure loadStructure(URL url, int modelNumber) {
        // just add the content type here
        if (!canLoad(url)) {
            return null;
        }

        try {

            URLConnection c = url.openConnection();
            // getContentLength is -1 when no length is sent; the parser then reports progress
            // after every read. For a ".pdb.gz" URL this is the compressed size and is not scaled,
            // unlike in the File path.
            expectedInputBytes = c.getContentLength();
            InputStream s = c.getInputStream();
            BufferedInputStream bis = null;

            if (s != null) {
                urlString = url.toExternalForm();
            }

            // canLoad has already limited the name to ".pdb", ".PDB" or ".pdb.gz", and only the
            // last of these is inflated.
            if (url.toExternalForm().endsWith(".pdb.gz")) {
                GZIPInputStream gis = new GZIPInputStream(s);
                bis = new BufferedInputStream(gis);
            } else {
                bis = new BufferedInputStream(s);
            }

            try {
                // The buffered stream, and with it the connection stream, is closed whether the
                // parser returns or throws.
                return loadStructure(bis, modelNumber);
            } finally {
                bis.close();
            }

        } catch (Exception ie) {
            // NumberFormatException is caught here too, so a malformed column in a URL source
            // gives null instead of propagating as it does from loadStructure(File).
            ie.printStackTrace();
            return null;
        }
    }

    public Structure loadStructure(File file, int modelNumber) {
        // just add the content type here
        if (!canLoad(file)) {
            return null;
        }

        // canLoad(File) already refuses a missing file. The checks here, with canRead, reject the
        // file before any stream is opened.
        if (!file.exists()) {
            return null;
        }

        if (!file.canRead()) {
            return null;
        }

        // An empty file is refused here. The parser divides bytes read by this value, so it must
        // be set before that call.
        expectedInputBytes = file.length();
        if (expectedInputBytes <= 0) {
            return null;
        }

        // the file is closed when this block ends
        try (FileInputStream fis = new FileInputStream(file)) {
            if (fis == null) {
                return null;
            }
            // urlString becomes the last URL path segment before its last '.': "1abc" for
            // "1abc.pdb", or "1abc.pdb" for "1abc.pdb.gz". canLoad guarantees a '.' in that
            // segment, so the substring end is never -1.
            String tempUrlString = file.toURL().toExternalForm();
            int index = tempUrlString.lastIndexOf("/") + 1;

            String tUrlString = tempUrlString.substring(index);
            index = tUrlString.lastIndexOf(".");
            urlString = tUrlString.substring(0, index);

            BufferedInputStream bis = null;

            if (file.toString().endsWith(".gz")) {
                GZIPInputStream gis = new GZIPInputStream(fis);
                bis = new BufferedInputStream(gis);

                // The parser counts inflated bytes, so the compressed length is scaled up as an
                // estimate: a 250,000-byte ".gz" file gives an expected 1,000,000 bytes.
                expectedInputBytes = expectedInputBytes * 4;

            } else {
                bis = new BufferedInputStream(fis);
            }

            // The try-with-resources closes the FileInputStream when the parser returns or throws.
            return loadStructure(bis, modelNumber);
        } catch (java.lang.NumberFormatException nfe) {
            // A malformed numeric field reaches the caller as NumberFormatException. Missing
            // files, bad URLs, denied access and other I/O failures give null.
            throw nfe;
        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (MalformedURLException murle) {
            return null;
        } catch (SecurityException se) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean canLoad(URL url) {
        // The test runs on the full URL text, so a query string after the file name makes it fail.
        return canLoad(url.toExternalForm());
    }

    /**
     * Parses PDB records from the stream into passComponents for the chosen model, then wraps the
     * table in a Structure. modelNumber counts MODEL records from 0, so 0 selects the first MODEL
     * block, and -1 starts loading at once. The method returns null for a null stream, a read
     * error, a line of more than 99 characters or any unexpected exception. A
     * NumberFormatException from a numeric column is rethrown after progress is set to 1.
     */
    public Structure loadStructure(BufferedInputStream bis, int modelNumber) {
        if (bis == null) {
            return null;
        }

        // Each call gets a new table. The Structure built at the end takes it over and sets the
        // field back to null.
        passComponents = new Hashtable();

        long expectedBytes = expectedInputBytes;

        // use a buffer
        byte[] buf = new byte[4096];
        byte[] line = new byte[100];
        // This is the number of 4096-byte reads per percent of the expected size. 4,096,000
        // expected bytes give 4096000 / 4096 / 100 = 10, so progress is reported every tenth read.
        // An input under 409,600 bytes, or a length of -1, gives 0 or less and falls back to
        // reporting on every read.
        int onePercent = (int) ((float) expectedBytes / buf.length / 100);

        if (onePercent <= 0) {
            onePercent = 1;
        }

        float percentDone = 0;
        Status.progress(percentDone, "Loading...");

        // stuff to store the connect information (sparse: row -> column -> count)
        HashMap conect = null;
        // Number of HETATM atoms read before the first CONECT record; only those atoms can take
        // part in CONECT bonds.
        int conectSize = 0;
        int hetatmCount = 0;
        // HETATM atoms in file order. numberOrder maps an atom's serial number to its index in
        // this Vector, which is how CONECT serials are resolved to atoms.
        Vector hetatms = new Vector();
        HashMap numberOrder = new HashMap();

        // memory positioning stuff
        int linePos = 0;
        int bytesRead = 0;
        int lastRead = 0;
        int lines = 0;
        int readCount = 0;

        HashMap lastResidueAtoms = new HashMap();

        // variables to control if we are dealing with protein
        boolean protein = false;
        // Set once, when the first amino-acid or nucleic-acid residue of the model appears, and
        // read only after the loop to choose how the last residue is bonded.
        boolean dna = false;

        // atom pointers, etc
        Atom lastC = null;
        // currentC is the latest amino-acid atom named "C" and lastC the one before it. When a
        // residue ends, lastC is usually the C of the residue before it, which is the partner for
        // the ended residue's N.
        Atom currentC = null;

        // atom pointers, etc
        Atom lastO = null;
        // The same pair for the O3' atom of nucleic acids, which is the partner for the next
        // residue's P.
        Atom currentO = null;

        // These identify the residue whose atoms are collecting in residueAtoms. A new residue is
        // detected only by a change of residue_id, not by chain or name, and both branches share
        // these fields.
        int lastResidueId = -1;
        String lastResidueName = null;
        String lastChainId = null;
        String currentChainId = null;
        // True when the residue just ended lies in a different chain from the residue before it.
        // It blocks the N–C or P–O3' link across that boundary.
        boolean chainChange = false;

        // used in connectivity mapping
        HashMap residueAtoms = new HashMap();

        // Residue-number step between the last two C (or O3') atoms, recomputed at each residue
        // end. A step above 1, such as residue 14 after 10 giving 4, blocks the backbone link. It
        // starts at 1 and keeps its last value until both atoms exist.
        int dif = 1;

        // TER records
        Vector ter = new Vector();
        // Index into chainIdList, 0 to 25, of the letter given to blank-chain atoms; 26 after "Z".
        int chainIdCounter = 0;

        // only the requested model is loaded; -1 loads everything
        int modelCounter = 0;
        // load is true while records belong to the selected model: a MODEL record whose 0-based
        // count equals modelNumber turns it on, and ENDMDL turns it off. With -1 it starts on, and
        // no later MODEL can turn it on again, because modelCounter never equals -1. With 0 and no
        // MODEL records nothing is loaded.
        boolean load = false;

        if (modelNumber == -1) {
            load = true;
        }

        // Reset so that a name from an earlier call, or from readHeaders, never labels this
        // structure.
        currentName = null;

        // Becomes true at the first HOH or WAT atom, so only the first water marks a chain end.
        boolean waterStarted = false;

        try {
            // set when an END record is reached
            boolean stop = false;
            int newline = -1;

            while (lastRead != -1) {

                // This is checked at the top of the next pass after an END record broke out of the
                // byte loop; the rest of the stream stays unread.
                if (stop) {
                    bis.close();
                    break;
                }

                // should read as much as we can
                try {
                    // An IOException here returns null directly, without the closing progress
                    // call.
                    lastRead = bis.read(buf, 0, buf.length);
                } catch (IOException ioe) {
                    System.err.println("PdbEntryLoader.load: " + ioe);
                    return null;
                }

                // update byte counts and read counts
                bytesRead += lastRead;
                // bytesRead also takes in the -1 of the last read; it only feeds the progress
                // fraction.
                readCount++;

                // update the user
                if (readCount % onePercent == 0) {
                    // percentDone is a fraction, not a percent: 2,048,000 of 4,096,000 expected
                    // bytes report 0.5.
                    percentDone = ((float) bytesRead) / expectedBytes;
                    Status.progress(percentDone, "Loading " + urlString);
                }

                // iterate through each byte
                for (int bufPos = 0; bufPos < lastRead; bufPos++) {

                    // copy the buffer byte
                    line[linePos] = buf[bufPos];

                    // test for a newline
                    if (buf[bufPos] == '\n') {
                        // if we get here it is time to process the line
                        lines++;

                        // test for a MODEL statement
                        if (line[0] == 'M' && line[1] == 'O' && line[2] == 'D'
                                && line[3] == 'E' && line[4] == 'L') {

                            // check the model number against the model we want
                            if (modelCounter == modelNumber) {
                                // Only the MODEL record matching modelNumber names the structure;
                                // its text up to the newline is trimmed, and whitespace runs are
                                // then collapsed.
                                currentName = new String(line);
                                currentName = currentName
                                        .substring(0, currentName.indexOf("\n"))
                                        .trim();

                                currentName.trim();
                                Pattern pv = Pattern.compile("\\s+");
                                Matcher mv = pv.matcher(currentName);
                                currentName = mv.replaceAll(" ");

                                load = true;
                            }
                            // Every MODEL record is counted, selected or not, so the n-th MODEL
                            // has count n - 1.
                            modelCounter++;
                            linePos = 0;
                        } else if (line[0] == 'E' && line[1] == 'N'
                                && line[2] == 'D' && line[3] == 'M'
                                && line[4] == 'D' && line[5] == 'L') {
                            // ENDMDL ends the current block, and records after it are skipped
                            // until a MODEL record whose count matches, which does not occur once
                            // the selected model has passed.
                            if (load) {
                                load = false;
                            }
                            linePos = 0;
                        }

                        // Outside the selected model every line is discarded, HELIX, SHEET and
                        // CONECT included, so with modelNumber 0 the header records before the
                        // first MODEL are not read.
                        if (!load) {
                            linePos = 0;
                        } else {
                            // test if this is the end
                            if (line[0] == 'E' && line[1] == 'N'
                                    && line[2] == 'D' && line[3] == '\n') {
                                // we are ready to stop now
                                stop = true;
                                // Only a line that is exactly "END" followed by '\n' gets here;
                                // trailing spaces or a carriage return miss the test, and reading
                                // goes on to end of stream. The break leaves the rest of the
                                // buffer unprocessed, and the stop flag closes the stream on the
                                // next pass.
                                break;
                            }

                            boolean isAtom = false;
                            boolean isHetatm = false;

                            if (line[0] == 'A' && line[1] == 'T'
                                    && line[2] == 'O' && line[3] == 'M') {
                                isAtom = true;
                            } else if (line[0] == 'H' && line[1] == 'E'
                                    && line[2] == 'T' && line[3] == 'A'
                                    && line[4] == 'T' && line[5] == 'M') {
                                isHetatm = true;
                            }

                            if (line[0] == 'T' && line[1] == 'E'
                                    && line[2] == 'R') {
                                // A TER record marks the last atom stored so far as a chain end,
                                // and the blank-chain relabelling after the loop starts a new
                                // letter at the atom after it. A TER before any atom adds nothing.
                                Vector records = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_ATOM));
                                if (records != null) {
                                    ter.add(records.get(records.size() - 1));
                                }
                            }

                            Atom atom = null;
                            String str = null;

                            if (isAtom || isHetatm) {
                                atom = new Atom();

                                // The serial number comes from PDB columns 7-11. A non-numeric
                                // value throws NumberFormatException, which ends the whole parse.
                                atom.number = Integer.parseInt(new String(line,
                                        6, 5).trim());

                                if (isHetatm) {

                                    // Serial maps to HETATM index: the third HETATM, with serial
                                    // 1203, maps 1203 to 2. A repeated serial overwrites the
                                    // earlier mapping, while hetatms keeps both atoms.
                                    numberOrder.put(new Integer(atom.number),
                                            new Integer(hetatmCount));
                                    hetatms.add(atom);
                                    hetatmCount++;

                                }
                                // The atom name comes from columns 13-16, trimmed.
                                atom.name = new String(line, 12, 4).trim();

                                // A line longer than 77 characters is taken to carry an element
                                // field in columns 77-78. If that is not an element, the element comes
                                // from the atom-name columns, as in the short-line case.
                                if (linePos > 77) {
                                    // this file has the element name in it so
                                    // use it
                                    String ene = new String(line, 76, 2).trim();
                                    atom.setElement(ene);

                                    // consistency check
                                    if (!PeriodicTable.isElement(atom.element)) {
                                        // The fallback reads columns 13-14 of the name, trimmed: "
                                        // CA " gives "C", a symbol. "1HB " gives "1H", which is
                                        // not, so its second character "H" is tried, and if that
                                        // fails too the element is set to 6. Blank columns give
                                        // "", and substring(1) then throws, which ends the parse
                                        // with null.
                                        String en2 = new String(line, 12, 2)
                                                .trim();
                                        if (PeriodicTable.isElementSymbol(en2)) {
                                            atom.setElement(en2);
                                        } else {
                                            atom.setElement(en2.substring(1));
                                            if (!PeriodicTable
                                                    .isElementSymbol(en2
                                                            .substring(1))) {
                                                atom.element = 6; // carbon
                                            }
                                        }
                                    }

                                } else {
                                    // Same derivation as the fallback above, used when the line
                                    // ends at or before column 77.
                                    String en2 = new String(line, 12, 2).trim();
                                    if (PeriodicTable.isElementSymbol(en2)) {
                                        atom.setElement(en2);
                                    } else {
                                        atom.setElement(en2.substring(1));
                                        if (!PeriodicTable
                                                .isElementSymbol(en2
                                                        .substring(1))) {
                                            atom.element = 6; // carbon
                                        }
                                    }
                                }

                                // The residue name comes from columns 18-20.
                                atom.compound = new String(line, 17, 3).trim();

                                if (atom.compound == null) {
                                    atom.compound = "UKN";
                                }

                                // The first HOH or WAT atom marks the atom stored before it as a
                                // chain end, unless a TER already did. Blank-chain waters after it
                                // then get the next letter in the relabelling.
                                if (!waterStarted
                                        && (atom.compound.equals("HOH") || atom.compound
                                                .equals("WAT"))) {
                                    waterStarted = true;
                                    // a water has started
                                    Vector records = (Vector) passComponents
                                            .get(StructureComponentRegistry.TYPE_ATOM);
                                    if (records != null) {
                                        Object last = records
                                                .get(records.size() - 1);
                                        if (!ter.contains(last)) {
                                            ter.add(last);
                                        }
                                    }
                                }

                                // Column 22. A blank chain becomes "_", and the relabelling after
                                // the loop later replaces it with a letter when a chain end has
                                // been recorded.
                                atom.chain_id = new String(line, 21, 1).trim();
                                if (atom.chain_id == null) {
                                    atom.chain_id = "_";

                                    try {
                                        atom.residue_id = Integer
                                                .parseInt(new String(line, 22,
                                                        4).trim());
                                    } catch (Exception x) {
                                        atom.residue_id = Integer
                                                .parseInt(new String(line, 23,
                                                        4).trim());
                                    }

                                } else if (atom.chain_id.equals("")) {
                                    // no chain id given
                                    atom.chain_id = "_";
                                    // Blank-chain atoms read the residue number from columns
                                    // 23-26, then from 24-27, and fall back to 1 when neither is
                                    // an integer.
                                    try {
                                        atom.residue_id = Integer
                                                .parseInt(new String(line, 22,
                                                        4).trim());
                                    } catch (Exception te) {
                                        try {
                                            atom.residue_id = Integer
                                                    .parseInt(new String(line,
                                                            23, 4).trim());
                                        } catch (Exception oe) {
                                            atom.residue_id = 1;
                                        }
                                    }
                                } else {
                                    // Columns 23-27 include the insertion-code column, so "52A"
                                    // fails the plain parse and its letters are stripped, giving
                                    // 52. Residues 52 and 52A then share one number and are joined
                                    // into one residue by the bonding code; any value still
                                    // non-numeric throws NumberFormatException out of the parser.
                                    String input = new String(line, 22, 5)
                                            .trim();
                                    try {
                                        atom.residue_id = Integer
                                                .parseInt(input);
                                    } catch (Exception e) {
                                        try {
                                            atom.residue_id = Integer
                                                    .parseInt(input);
                                        } catch (NumberFormatException nfe) {
                                            // strip insertion codes
                                            Pattern p = Pattern
                                                    .compile("[A-Za-z]");
                                            Matcher m = p.matcher(input);
                                            atom.residue_id = Integer.parseInt(m
                                                    .replaceAll(""));
                                        }
                                    }
                                }

                                // x, y and z come from columns 31-38, 39-46 and 47-54. A blank or
                                // malformed value throws NumberFormatException and ends the parse.
                                atom.coordinate = new double[3];

                                // extract the x,y,z
                                atom.coordinate[0] = Double.parseDouble(
                                        new String(line, 30, 8).trim());
                                atom.coordinate[1] = Double.parseDouble(
                                        new String(line, 38, 8).trim());
                                atom.coordinate[2] = Double.parseDouble(
                                        new String(line, 46, 8).trim());

                                Vector records = (Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_ATOM);
                                if (records == null) {
                                    records = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_ATOM,
                                            records);
                                }

                                // Every ATOM and HETATM of the loaded model is stored under
                                // TYPE_ATOM in file order, and both the TER marking and the
                                // relabelling depend on that order.
                                records.add(atom);

                                // maintain a hashmap of these residue fields
                                try {
                                    // testing for protein
                                    if (ProteinProperties
                                            .isAminoAcid(atom.compound)) {
                                        // if this is new atom from same residue
                                        // add it
                                        if (atom.residue_id != lastResidueId) {
                                            // if there is a last residue with
                                            // atoms in it then do
                                            // connectivity
                                            if (lastResidueName != null) {

                                                // figure out the chain_id
                                                // situation
                                                if (lastC != null) {
                                                    // dif is the residue-number step between the C atoms
                                                    // of the ended residue and the one before it: 11 -
                                                    // 10 = 1 allows the peptide link. A restart of
                                                    // numbering gives a negative dif, which passes, and
                                                    // the 2.0 distance test then decides.
                                                    dif = currentC.residue_id
                                                            - lastC.residue_id;
                                                }

                                                // The two ids trail the residues. When they differ
                                                // at a residue end, chainChange is set and the ended
                                                // residue's N is not linked to the previous C. The
                                                // first residue end only seeds lastChainId.
                                                if (lastChainId != null) {
                                                    if (!lastChainId
                                                            .equals(currentChainId)) {
                                                        lastChainId = currentChainId;
                                                        currentChainId = atom.chain_id;
                                                        chainChange = true;
                                                    } else {
                                                        currentChainId = atom.chain_id;
                                                        chainChange = false;
                                                    }
                                                } else {
                                                    lastChainId = currentChainId;
                                                    chainChange = false;
                                                }

                                                // when we get here and we have
                                                // a complete new residue
                                                // i.e. the numbering has
                                                // changed and we have a last
                                                // residue_id
                                                // need to make the bonds from
                                                // last residue
                                                HashMap h = ProteinProperties
                                                        .getBondMapping(lastResidueName);
                                                // Bond table for the ended residue's name, keyed
                                                // "ATOM1:ATOM2" with a Float order. A name without a
                                                // table gives null, and that residue gets no bonds,
                                                // not even the link to the previous residue.
                                                if (h != null) {

                                                    // iterate
                                                    Set set = residueAtoms
                                                            .keySet();
                                                    // residueAtoms maps atom name to atom, so a name
                                                    // repeated within one residue keeps only the last
                                                    // atom read.
                                                    Iterator iterator = set
                                                            .iterator();
                                                    while (iterator.hasNext()) {
                                                        String mapName = (String) iterator
                                                                .next();
                                                        Atom mapAtom = (Atom) residueAtoms
                                                                .get(mapName);

                                                        if (mapName.equals("N")) {
                                                            // make a connection
                                                            // to
                                                            // lastC
                                                            if (lastC != null
                                                                    && !chainChange
                                                                    && (dif <= 1)) {
                                                                // The N of the ended residue links to lastC only
                                                                // within one chain, with a step of at most 1 and an
                                                                // N–C distance of at most 2.0 in coordinate units.
                                                                if (Algebra
                                                                        .distance(
                                                                                lastC.coordinate,
                                                                                mapAtom.coordinate) <= 2.0) {
                                                                Bond b = new Bond(
                                                                        lastC,
                                                                        mapAtom);
                                                                b.setOrderOnly(1.0f);

                                                                Vector r = ((Vector) passComponents
                                                                        .get(StructureComponentRegistry.TYPE_BOND));
                                                                if (r == null) {
                                                                    r = new Vector();
                                                                    passComponents
                                                                            .put(StructureComponentRegistry.TYPE_BOND,
                                                                                    r);
                                                                }
                                                                r.add(b);
                                                                }
                                                            }
                                                        }
                                                        // iterate
                                                        Iterator iterator2 = set
                                                                .iterator();
                                                        while (iterator2
                                                                .hasNext()) {
                                                            String str2 = (String) iterator2
                                                                    .next();

                                                            String labelString = mapAtom.name
                                                                    + ":" + str2;

                                                            // Every ordered pair of names is looked up as
                                                            // "name:other", for example "CA:CB". Both orders are
                                                            // tried, so a table that lists a pair both ways
                                                            // gives two bonds for it.
                                                            if (h.containsKey(labelString)) {
                                                                Bond b = new Bond(
                                                                        mapAtom,
                                                                        (Atom) residueAtoms
                                                                                .get(str2));

                                                                float order = ((Float) h
                                                                        .get(labelString))
                                                                        .floatValue();

                                                                // Orders 1.5 and 2.0 mark both atoms SP2, and 3.0
                                                                // marks them SP. Other orders leave hybridization as
                                                                // it was, so an atom keeps SP2 from any earlier bond
                                                                // of order 1.5 or 2.0.
                                                                if (order == 1.5f
                                                                        || order == 2.0f) {
                                                                    mapAtom.hybridization = Atom.SP2;
                                                                    ((Atom) residueAtoms
                                                                            .get(str2)).hybridization = Atom.SP2;
                                                                } else if (order == 3.0f) {
                                                                    mapAtom.hybridization = Atom.SP;
                                                                    ((Atom) residueAtoms
                                                                            .get(str2)).hybridization = Atom.SP;
                                                                }

                                                                b.setOrderOnly(order);

                                                                Vector r = ((Vector) passComponents
                                                                        .get(StructureComponentRegistry.TYPE_BOND));
                                                                if (r == null) {
                                                                    r = new Vector();
                                                                    passComponents
                                                                            .put(StructureComponentRegistry.TYPE_BOND,
                                                                                    r);
                                                                }
                                                                r.add(b);
                                                            }
                                                        }

                                                        // In a residue with a bond table, each nitrogen
                                                        // except one named "NZ" is set to SP2 regardless of
                                                        // its bonds.
                                                        if (mapAtom.element == 7 // nitrogen
                                                                && !mapAtom.name
                                                                        .equals("NZ")) {
                                                            // since this is a
                                                            // N, lets make
                                                            // it sp2
                                                            mapAtom.hybridization = Atom.SP2;

                                                        }
                                                    }
                                                }
                                            } else {
                                                // this is a new chain
                                                protein = true;
                                                // Reached only for the first amino-acid residue,
                                                // while no polymer residue has been seen; it records
                                                // the polymer type used after the loop and seeds
                                                // currentChainId.
                                                dna = false;
                                                currentChainId = atom.chain_id;
                                            }

                                            // now make a new residue vector
                                            residueAtoms.clear();

                                            // reset the last name and ID
                                            lastResidueName = atom.compound;
                                            // From here the new residue's atoms collect. Its bonds
                                            // are made when the next residue number appears, or
                                            // after the loop if it is the last residue.
                                            lastResidueId = atom.residue_id;
                                        }

                                        // we can assume we will have added this
                                        // string to the lookup map
                                        residueAtoms.put(atom.name, atom);

                                        // Only atoms named exactly "C" shift the pair, so lastC
                                        // and currentC refer to the two latest such atoms.
                                        if (atom.name.equals("C")) {
                                            lastC = currentC;
                                            currentC = atom;
                                        }
                                    }

                                    // testing for DNA
                                    if (DNAProperties.isNucleicAcid(atom.compound)) {
                                        // if this is new atom from same residue
                                        // add it
                                        if (atom.residue_id != lastResidueId) {
                                            // if there is a last residue with
                                            // atoms in it then do connectivity
                                            if (lastResidueName != null) {

                                                // figure out the chain_id
                                                // situation
                                                if (lastO != null) {
                                                    // The same step as dif above, measured between the
                                                    // O3' atoms of the ended residue and the one before
                                                    // it.
                                                    dif = currentO.residue_id
                                                            - lastO.residue_id;
                                                }
                                                if (lastChainId != null) {
                                                    if (!lastChainId
                                                            .equals(currentChainId)) {
                                                        lastChainId = currentChainId;
                                                        currentChainId = atom.chain_id;
                                                        chainChange = true;
                                                    } else {
                                                        currentChainId = atom.chain_id;
                                                        chainChange = false;
                                                    }
                                                } else {
                                                    lastChainId = currentChainId;
                                                    chainChange = false;
                                                }

                                                // when we get here and we have
                                                // a complete new residue
                                                // i.e. the numbering has changed
                                                // and we have a last residue_id
                                                // need to make the bonds from
                                                // last residue
                                                HashMap h = DNAProperties
                                                        .getBondMapping(lastResidueName);
                                                if (h != null) {

                                                    // iterate
                                                    Set set = residueAtoms
                                                            .keySet();
                                                    Iterator iterator = set
                                                            .iterator();
                                                    while (iterator.hasNext()) {
                                                        String mapName = (String) iterator
                                                                .next();
                                                        Atom mapAtom = (Atom) residueAtoms
                                                                .get(mapName);

                                                        if (mapName.equals("P")) {
                                                            // make a connection
                                                            // to
                                                            // lastO
                                                            if (lastO != null
                                                                    && !chainChange
                                                                    && (dif <= 1)) {
                                                                // P links to the previous O3' under the same chain
                                                                // and step conditions as the peptide link, but with
                                                                // no distance test.
                                                                Bond b = new Bond(
                                                                        lastO,
                                                                        mapAtom);
                                                                b.setOrderOnly(1.0f);

                                                                Vector r = ((Vector) passComponents
                                                                        .get(StructureComponentRegistry.TYPE_BOND));
                                                                if (r == null) {
                                                                    r = new Vector();
                                                                    passComponents
                                                                            .put(StructureComponentRegistry.TYPE_BOND,
                                                                                    r);
                                                                }
                                                                r.add(b);
                                                            }
                                                        }

                                                        // iterate
                                                        Iterator iterator2 = set
                                                                .iterator();
                                                        while (iterator2
                                                                .hasNext()) {
                                                            String str2 = (String) iterator2
                                                                    .next();

                                                            String labelString = mapAtom.name
                                                                    + ":" + str2;

                                                            if (h.containsKey(labelString)) {
                                                                Bond b = new Bond(
                                                                        mapAtom,
                                                                        (Atom) residueAtoms
                                                                                .get(str2));

                                                                float order = ((Float) h
                                                                        .get(labelString))
                                                                        .floatValue();

                                                                // Here only orders 1.5 and 2.0 change hybridization;
                                                                // an order of 3.0 sets no SP.
                                                                if (order == 1.5f
                                                                        || order == 2.0f) {
                                                                    mapAtom.hybridization = Atom.SP2;
                                                                    ((Atom) residueAtoms
                                                                            .get(str2)).hybridization = Atom.SP2;
                                                                }

                                                                b.setOrderOnly(order);

                                                                Vector r = ((Vector) passComponents
                                                                        .get(StructureComponentRegistry.TYPE_BOND));
                                                                if (r == null) {
                                                                    r = new Vector();
                                                                    passComponents
                                                                            .put(StructureComponentRegistry.TYPE_BOND,
                                                                                    r);
                                                                }
                                                                r.add(b);
                                                            }
                                                        }

                                                        // In a nucleic-acid residue with a bond table, each
                                                        // nitrogen becomes SP2, with no exception by name.
                                                        if (mapAtom.element == 7) { // nitrogen
                                                            // since this is a N,
                                                            // lets make it sp2
                                                            mapAtom.hybridization = Atom.SP2;

                                                        }
                                                    }
                                                }
                                            } else {
                                                // this is a new chain
                                                protein = false;
                                                // Reached only when a nucleotide is the first
                                                // polymer residue of the model.
                                                dna = true;
                                                currentChainId = atom.chain_id;
                                            }

                                            // now make a new residue vector
                                            residueAtoms.clear();

                                            // reset the last name and ID
                                            lastResidueName = atom.compound;
                                            lastResidueId = atom.residue_id;
                                        }

                                        // we can assume we will have added this
                                        // string to the lookup map
                                        residueAtoms.put(atom.name, atom);

                                        // Both the primed and the starred naming of this oxygen
                                        // are accepted.
                                        if (atom.name.equals("O3'")
                                                || atom.name.equals("O3*")) {
                                            lastO = currentO;
                                            currentO = atom;
                                        }
                                    }
                                } catch (Exception uie) {
                                    // A failure while deriving bonds is printed and skipped; the
                                    // atom is already stored, so parsing goes on.
                                    uie.printStackTrace();
                                }

                                linePos = 0;
                            } else if (line[0] == 'C' && line[1] == 'O'
                                    && line[2] == 'N' && line[3] == 'E'
                                    && line[4] == 'C' && line[5] == 'T') {
                                // handle CONECT records
                                if (conect == null) {
                                    conect = new HashMap();
                                    // The table is created at the first CONECT record and sized by
                                    // the HETATMs read up to then; HETATMs read later are never
                                    // bonded through CONECT.
                                    conectSize = hetatmCount;
                                }

                                try {
                                    String record = new String(line);
                                    // The text from column 7 to the first '\r' or '\n' is split
                                    // into tokens. Taking the earlier of the two handles both line
                                    // endings and ignores bytes of earlier, longer lines that
                                    // remain after the newline.
                                    int n = record.indexOf("\n");
                                    int r = record.indexOf("\r");
                                    String temp = null;
                                    if (n > 0 && r > 0) {
                                        temp = record.substring(6, Math.min(n,
                                                r));
                                    } else if (r > 0) {
                                        temp = record.substring(6, r);
                                    } else {
                                        temp = record.substring(6, n);
                                    }

                                    StringTokenizer tok = new StringTokenizer(
                                            temp, " ", false);

                                    // The first number that resolves to a HETATM becomes the row.
                                    // A serial that is not a HETATM makes the lookup throw, and
                                    // the inner catch skips that token; if it was the first, the
                                    // next token is tried as the root.
                                    int root = -1;

                                    while (tok.hasMoreTokens()) {
                                        try {
                                            int nn = Integer.parseInt(tok
                                                    .nextToken());
                                            if (root == -1) {
                                                root = ((Integer) numberOrder
                                                        .get(new Integer(nn)))
                                                        .intValue();
                                            } else {
                                                int target = ((Integer) numberOrder
                                                        .get(new Integer(nn)))
                                                        .intValue();
                                                if (root < conectSize
                                                        && target < conectSize) {
                                                    Integer rowKey = new Integer(root);
                                                    TreeMap row = (TreeMap) conect
                                                            .get(rowKey);
                                                    if (row == null) {
                                                        row = new TreeMap();
                                                        conect.put(rowKey, row);
                                                    }
                                                    // Each listing of a partner adds one to the pair's
                                                    // count: "CONECT 1001 1002 1002" counts 2 for the
                                                    // pair, which later makes a double bond.
                                                    Integer colKey = new Integer(target);
                                                    Integer count = (Integer) row
                                                            .get(colKey);
                                                    row.put(colKey, new Integer(
                                                            count == null ? 1
                                                                    : count.intValue() + 1));
                                                }
                                            }
                                        } catch (Exception oe) {
                                            // ignore
                                        }
                                    }

                                } catch (Exception e) {
                                    System.err.println("Exception: " + e);
                                    e.printStackTrace();
                                }
                                linePos = 0;
                            }

                            // define helices
                            if (line[0] == 'H' && line[1] == 'E'
                                    && line[2] == 'L' && line[3] == 'I'
                                    && line[4] == 'X') {
                                // HELIX reads the start residue from PDB columns 16-18, 20 and
                                // 22-25, and the end residue from 28-30, 32 and 34-37. name holds
                                // the record type from columns 1-6, and every helix is marked
                                // right-handed.
                                Helix helix = new Helix();
                                helix.name = new String(line, 0, 6).trim();
                                helix.start_compound = new String(line, 15, 3)
                                        .trim();
                                helix.start_chain = new String(line, 19, 1)
                                        .trim();
                                if (helix.start_chain == null) {
                                    helix.start_chain = "A";
                                }

                                // A non-numeric residue number throws NumberFormatException and
                                // ends the parse, as for every secondary-structure record here.
                                helix.start_residue = Integer
                                        .parseInt(new String(line, 21, 4)
                                                .trim());

                                helix.end_compound = new String(line, 27, 3)
                                        .trim();
                                helix.end_chain = new String(line, 31, 1)
                                        .trim();
                                if (helix.end_chain == null) {
                                    helix.end_chain = "A";
                                }

                                helix.end_residue = Integer
                                        .parseInt(new String(line, 33, 4)
                                                .trim());
                                helix.righthand = true;
                                Vector records = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_HELIX));
                                if (records == null) {
                                    records = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_HELIX,
                                            records);
                                }
                                records.add(helix);
                                linePos = 0;
                            } else if (line[0] == 'T' && line[1] == 'U'
                                    && line[2] == 'R' && line[3] == 'N') {
                                // TURN reads the start residue name, chain and number from columns
                                // 16-18, 20 and 21-24, and the end from 27-29, 31 and 32-35.
                                Turn turn = new Turn();
                                turn.name = new String(line, 0, 6).trim();
                                turn.start_compound = new String(line, 15, 3)
                                        .trim();

                                turn.start_chain = new String(line, 19, 1)
                                        .trim();
                                if (turn.start_chain == null) {
                                    turn.start_chain = "A";
                                }

                                turn.start_residue = Integer
                                        .parseInt(new String(line, 20, 4)
                                                .trim());
                                turn.end_compound = new String(line, 26, 3)
                                        .trim();
                                turn.end_chain = new String(line, 30, 1).trim();
                                if (turn.end_chain == null) {
                                    turn.end_chain = "A";
                                }
                                turn.end_residue = Integer.parseInt(new String(
                                        line, 31, 4).trim());
                                Vector records = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_TURN));
                                if (records == null) {
                                    records = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_TURN,
                                            records);
                                }
                                records.add(turn);
                                linePos = 0;
                            } else if (line[0] == 'S' && line[1] == 'H'
                                    && line[2] == 'E' && line[3] == 'E'
                                    && line[4] == 'T') {
                                // SHEET reads the start residue name, chain and number from
                                // columns 18-20, 22 and 23-26, and the end from 29-31, 33 and
                                // 34-37.
                                Strand strand = new Strand();
                                strand.name = new String(line, 0, 6).trim();
                                strand.start_compound = new String(line, 17, 3)
                                        .trim();
                                strand.start_chain = new String(line, 21, 1)
                                        .trim();

                                if (strand.start_chain == null) {
                                    strand.start_chain = "A";
                                }

                                strand.start_residue = Integer
                                        .parseInt(new String(line, 22, 4)
                                                .trim());

                                strand.end_compound = new String(line, 28, 3)
                                        .trim();
                                strand.end_chain = new String(line, 32, 1)
                                        .trim();
                                if (strand.end_chain == null) {
                                    strand.end_chain = "A";
                                }

                                strand.end_residue = Integer.parseInt(new String(
                                        line, 33, 4).trim());
                                Vector records = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_STRAND));
                                if (records == null) {
                                    records = new Vector();
                                    passComponents
                                            .put(
                                                    StructureComponentRegistry.TYPE_STRAND,
                                                    records);
                                }
                                records.add(strand);
                                linePos = 0;
                            } else {
                                // Any other record type is ignored.
                                linePos = 0;
                            }
                        }
                    } else {
                        linePos++;
                        // A line of more than 99 characters before its newline aborts the parse
                        // with null, with no closing progress call.
                        if (linePos >= line.length) {
                            System.err.println("line buffer overflow!");
                            return null;
                        }
                    }

                }
            }

            // The last residue never meets a following residue number, so its bonds are made here.
            // The protein and dna flags come from the first polymer residue, so in a model that
            // starts with protein the last residue is handled by this block even if it is a
            // nucleotide.
            if (residueAtoms.size() > 0) {
                if (protein) {
                    // make the bonds of the last residue read
                    HashMap h = null;

                    // iterate
                    Set set = residueAtoms.keySet();
                    Iterator iterator = set.iterator();

                    while (iterator.hasNext()) {
                        String mapName = (String) iterator.next();
                        Atom mapAtom = (Atom) residueAtoms.get(mapName);

                        if (h == null) {
                            // The table comes from the residue's own name, trying the amino-acid
                            // table first and the nucleic-acid table second, so the bonds within
                            // the residue follow its actual type.
                            h = ProteinProperties.getBondMapping(mapAtom.compound);
                            if (h == null) {
                                h = DNAProperties.getBondMapping(mapAtom.compound);
                            }
                        }

                        if (mapName.equals("N")) {
                            // map this atom to the previous residue
                            // C
                            if (lastC != null && (lastC.residue_id != mapAtom.residue_id)) {
                                Bond b = new Bond(lastC, mapAtom);
                                b.setOrderOnly(1.0f);
                                Vector r = (Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_BOND);
                                if (r == null) {
                                    r = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_BOND,
                                            r);
                                }
                                r.add(b);
                            }
                        }

                        // iterate
                        Iterator iterator2 = set.iterator();
                        while (iterator2.hasNext()) {
                            String str2 = (String) iterator2.next();

                            String labelString = mapAtom.name + ":" + str2;

                            if (h != null && h.containsKey(labelString)) {
                                Bond b = new Bond(mapAtom, (Atom) residueAtoms
                                        .get(str2));

                                float order = ((Float) h.get(labelString))
                                        .floatValue();

                                if (order == 1.5f
                                        || order == 2.0f) {
                                    mapAtom.hybridization = Atom.SP2;
                                    ((Atom) residueAtoms.get(str2)).hybridization = Atom.SP2;
                                } else if (order == 3.0f) {
                                    mapAtom.hybridization = Atom.SP;
                                    ((Atom) residueAtoms.get(str2)).hybridization = Atom.SP;
                                }

                                b.setOrderOnly(order);

                                Vector r = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_BOND));
                                if (r == null) {
                                    r = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_BOND,
                                            r);
                                }
                                r.add(b);
                            }
                        }

                        if (mapAtom.element == 7 // nitrogen
                                && !mapAtom.name.equals("NZ")) {
                            // since this is a N, lets make it sp2
                            mapAtom.hybridization = Atom.SP2;
                        }
                    }
                }
                if (dna) {
                    // make the bonds of the last residue read
                    HashMap h = null;

                    // iterate
                    Set set = residueAtoms.keySet();
                    Iterator iterator = set.iterator();

                    while (iterator.hasNext()) {
                        String mapName = (String) iterator.next();
                        Atom mapAtom = (Atom) residueAtoms.get(mapName);

                        if (h == null) {
                            // The nucleic-acid table is tried first here, then the amino-acid
                            // table.
                            h = DNAProperties.getBondMapping(mapAtom.compound);
                            if (h == null) {
                                h = ProteinProperties
                                        .getBondMapping(mapAtom.compound);
                            }
                        }

                        if (mapName.equals("P")) {

                            // map this atom to the previous residue
                            // O3'
                            if (lastO != null
                                    && (lastO.residue_id != mapAtom.residue_id)) {
                                // P links to the previous O3' whenever that atom has a different
                                // residue number.
                                Bond b = new Bond(lastO, mapAtom);
                                b.setOrderOnly(1.0f);
                                Vector r = (Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_BOND);
                                if (r == null) {
                                    r = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_BOND,
                                            r);
                                }
                                r.add(b);
                            }

                        }

                        // iterate
                        Iterator iterator2 = set.iterator();
                        while (iterator2.hasNext()) {
                            String str2 = (String) iterator2.next();

                            String labelString = mapAtom.name + ":" + str2;

                            if (h != null && h.containsKey(labelString)) {
                                Bond b = new Bond(mapAtom, (Atom) residueAtoms
                                        .get(str2));

                                float order = ((Float) h.get(labelString))
                                        .floatValue();

                                if (order == 1.5f
                                        || order == 2.0f) {
                                    mapAtom.hybridization = Atom.SP2;
                                    ((Atom) residueAtoms.get(str2)).hybridization = Atom.SP2;

                                }

                                b.setOrderOnly(order);

                                Vector r = ((Vector) passComponents
                                        .get(StructureComponentRegistry.TYPE_BOND));
                                if (r == null) {
                                    r = new Vector();
                                    passComponents.put(
                                            StructureComponentRegistry.TYPE_BOND,
                                            r);
                                }
                                r.add(b);
                            }
                        }

                        if (mapAtom.element == 7) { // nitrogen
                            // since this is a N, lets make it sp2
                            mapAtom.hybridization = Atom.SP2;
                        }
                    }
                }
            }

            // map in some bonds
            if (hetatmCount > 0 && conect != null) {
                // Only cells above the diagonal are read, through tailMap(i + 1). A bond listed on
                // both atoms' CONECT lines is therefore made once, with the count from the
                // lower-indexed row: listings "0 1 1" and "1 0 0" give one bond of order 2.
                // Self-references are ignored.
                for (int i = 0; i < hetatmCount; i++) {
                    TreeMap row = (TreeMap) conect.get(new Integer(i));
                    if (row == null) {
                        continue;
                    }
                    Iterator cols = row.tailMap(new Integer(i + 1)).entrySet()
                            .iterator();
                    while (cols.hasNext()) {
                        Map.Entry entry = (Map.Entry) cols.next();
                        int j = ((Integer) entry.getKey()).intValue();
                        int order = ((Integer) entry.getValue()).intValue();
                        if (order != 0) {
                            Atom a1 = (Atom) hetatms.get(i);
                            Atom a2 = (Atom) hetatms.get(j);
                            Bond bond = new Bond(a1, a2);
                            // A count above 3 still makes a bond but sets no order.
                            if (order == 1) {
                                bond.setOrderOnly(1.0f);
                            } else if (order == 2) {
                                bond.setOrderOnly(2.0f);
                                a1.hybridization = Atom.SP2;
                                a2.hybridization = Atom.SP2;
                            } else if (order == 3) {
                                bond.setOrderOnly(3.0f);
                                a1.hybridization = Atom.SP;
                                a2.hybridization = Atom.SP;
                            }

                            Vector records = (Vector) passComponents
                                    .get(StructureComponentRegistry.TYPE_BOND);
                            if (records == null) {
                                records = new Vector();
                                passComponents.put(
                                        StructureComponentRegistry.TYPE_BOND,
                                        records);
                            }

                            records.add(bond);
                        }
                    }
                }
            }

        } catch (java.lang.NumberFormatException nfe) {
            nfe.printStackTrace();

            Status.progress(1.0f, null);
            // Rethrown, so load(File) and loadStructure(File) pass it on, while loadStructure(URL)
            // turns it into null.
            throw nfe;
        } catch (IOException ieo) {
            ieo.printStackTrace();

            Status.progress(1.0f, null);
            return null;
        } catch (Exception ieo) {
            ieo.printStackTrace();
            // Other exceptions give null without the closing progress call made in the two
            // branches above.
            return null;
        }

        if (currentName != null) {
            // The selected model is added to the source label: "1abc" with "MODEL 2" gives
            // "1abc:MODEL 2".
            urlString += ":" + currentName;
        }

        // This runs only when at least one chain end was recorded, by TER or by the first water;
        // without one, blank chains stay "_".
        if (ter.size() > 0) {
            Vector records = (Vector) passComponents
                    .get(StructureComponentRegistry.TYPE_ATOM);

            if (records != null) {
                for (int i = 0; i < records.size(); i++) {
                    Atom a = (Atom) records.get(i);

                    if (a.chain_id.equals("_")) {

                        // Example: blank-chain atoms 0-99, a TER after 99, then atoms 100-149.
                        // Atoms 0-99 get "A". Atom 100 follows a chain end whose id is now "A", so
                        // the counter becomes 1 and atoms 100-149 get "B". A chain end labelled
                        // "C" would give "D" next, and one with "_" or a character outside A-Z
                        // leaves the counter as it is.
                        if (i >= 1) {
                            Atom last = (Atom) records.get(i - 1);
                            if (ter.contains(last)) {
                                String ci = last.chain_id;
                                int lastIndex = -1;
                                for (int j = 0; j < chainIdList.length; j++) {
                                    if (ci.equals(chainIdList[j])) {
                                        chainIdCounter = j + 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // chainIdCounter keeps its value between atoms, so every blank-chain atom
                        // up to the next TER boundary gets the same letter.
                        // Past "Z" no letters are left, and the chain stays blank.
                        if (chainIdCounter < chainIdList.length)
                            a.chain_id = chainIdList[chainIdCounter];
                    }
                }
            }
        }

        // The returned Structure owns the component table and the label. Its initializer takes
        // passComponents and urlString and clears both fields, so the next parse on this loader
        // starts with a new table and leaves this structure's table as it is.
        Structure structure = new Structure() {
            protected Hashtable structureComponents = null;

            private String localUrlString;

            {
                // initialize it with the pass info
                structureComponents = passComponents;
                passComponents = null;
                localUrlString = urlString;
                urlString = null;
            }

            // implementation methods

            public String getUrlString() {
                return localUrlString;
            }

            // Count of stored components of one type, 0 for a type with none.
            public int getStructureComponentCount(String scType) {
                Vector records = (Vector) structureComponents.get(scType);
                if (records == null) {
                    return 0;
                } else {
                    return records.size();
                }
            }

            // Copies the stored component at index into the caller's instance after pointing both
            // at this structure; the caller's type string selects the Vector, and a bad index
            // throws from elementAt.
            private void getStructureComponentByIndex(int index,
                    StructureComponent structureComponent)
                    throws IndexOutOfBoundsException, IllegalArgumentException {
                String type = structureComponent.getStructureComponentType();

                if (type == null) {
                    throw new IllegalArgumentException("unknown type " + type);
                }

                Vector records = (Vector) structureComponents.get(type);
                if (records == null) {
                    throw new IllegalArgumentException("no records of type "
                            + type);
                }

                StructureComponent cachedComponent = (StructureComponent) records
                        .elementAt(index);
                cachedComponent.structure = this;
                structureComponent.structure = this;

                // copy so this is truely a new instance
                structureComponent.copy(cachedComponent);
            }

            // Returns the stored instance itself after setting its structure back-reference, so
            // changes made by the caller show in later lookups. An index outside the Vector throws
            // ArrayIndexOutOfBoundsException from elementAt.
            public StructureComponent getStructureComponentByIndex(String type,
                    int index) throws IndexOutOfBoundsException,
                    IllegalArgumentException {
                Vector records = (Vector) structureComponents.get(type);
                if (records == null) {
                    throw new IllegalArgumentException("no records of type "
                            + type);
                }

                StructureComponent structureComponent = (StructureComponent) records
                        .elementAt(index);
                structureComponent.structure = this;
                return structureComponent;

            }
        };

        // Progress is closed at 1.0 on this successful path and in the NumberFormatException and
        // IOException branches above.
        Status.progress(1.0f, null);

        return structure;
    }

    public int getDataType() {
        // Every call returns 0.
        return DATA_TYPE;
    }

}
