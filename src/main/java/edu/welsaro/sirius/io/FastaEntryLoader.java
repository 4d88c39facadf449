package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WARNING - WARNING - WARNING - WARNING - WARNING - WARNING - WARNING
 * Reads FASTA formatted sequences, but it is not a proper parser for the
 * specification. Multiple sequences are broken if they are on the same line
 * with valid formatting (i.e. '>' preceeding the second sequence).
 */
public class FastaEntryLoader implements FileEntryLoader {
    protected String urlString;
    private final int DATA_TYPE = 1;

    public String getLoaderName() {
        return new String("FASTA Format");
    }

    public Entry load(String name, int model) {
        if (canLoad(name) == false)
            return null;

        // As in AlnEntryLoader, the URL path is tried when the file path gives nothing.
        Entry out = null;
        try {
            // treat as file
            File f = new File(name);
            out = load(f, model);
        } catch (java.lang.NullPointerException npe) {
        }
        if (out == null) {
            try {
                // treat as url
                URL u = new URL(name);
                out = load(u, model);
            } catch (MalformedURLException murle) {
            }
        }

        return out;
    }

    public boolean canLoad(String filename) {
        // Every canLoad call, including the File and URL forms, overwrites urlString, even when it
        // returns false.
        urlString = filename;
        // Suffixes are case-sensitive: ".fsa", ".fst" and ".fasta" only.
        if (filename.endsWith(".fsa")  == false &&
            filename.endsWith(".fst")  == false &&
            filename.endsWith(".fasta") == false) {
                return false;
        } else
            return true;
    }

    public String getEntryName(String name) {
        int fset = name.lastIndexOf(File.separator) + 1;
        String es = name.substring(fset);

        // ".fasta" is six characters, so "dir/b.fasta" gives "b"; other names give null.
        if (name.endsWith(".fsa"))    // get rid of the suffix
            es = es.substring(0, es.length() - 4);
        else
            if (name.endsWith(".fst"))
                es = es.substring(0, es.length() - 4);
            else
                if (name.endsWith(".fasta"))
                    es = es.substring(0, es.length() - 6);
                else
                    es = null;

        return es;
    }

    public Entry load(File f, int modelNum) {
        /**
         * this method will load a specified file. It will check
         * that a file exists and that it can be read before loading.
         *
         * @param f input file to read
         */

        if (canLoad(f) == false)
            return null;

        SequenceEntry entry = null;

        try {
            InputStream fis = new FileInputStream(f);

            entry = loadEntry(fis);
        } catch (java.io.FileNotFoundException fnfe) {
            return null;
        } catch (java.lang.SecurityException se) {
            return null;
        }

        // return the entry
        if (entry == null)
            return null;

        // TYPE and the name are set only after a non-null parse.
        entry.TYPE = 2;

        String name = f.toString();

        entry.setName(getEntryName(name));

        return entry;
    }

    public boolean canLoad(File f) {
        /**
         * this method will simply check if a load can occur
         *
         * @param f path to the file to be loaded
         */

        if ((f.exists()) == false)
            return false;

        urlString = f.toString();

        try {
            String testString = f.getCanonicalPath();

            // Only the suffix of this string matters; the "file:" prefix makes it look like a URL
            // for canLoad(String).
            testString = "file:" + testString;

            return canLoad(testString);
        } catch (java.io.IOException ioe) {
        }

        return false;
    }

    public Entry load(URL u, int modelNum) {
        /**
         * this method will load a specified URL object.
         * It will check for a valid URL before loading data.
         *
         * @param u url of the data file
         */

        if (canLoad(u) == false)
            return null;

        SequenceEntry entry = null;

        try {
            InputStream fis = u.openStream();
            entry = loadEntry(fis);
        } catch (java.io.IOException ioe) {
            return null;
        }

        if (entry == null)
            return null;

        String name = u.toString();

        entry.TYPE = 2;

        entry.setName(getEntryName(name));

        return entry;
    }

    public boolean canLoad(URL u) {
        /**
         * this method will simply check if a load can occur
         *
         * @param u url of the data load
         */

        String testString = u.toExternalForm();

        return canLoad(testString);
    }

    private SequenceEntry loadEntry(InputStream fis) {
        /**
         * reads all sequences in the stream into a SequenceEntry
         */
        System.out.println("loading fasta");

        SequenceEntry out = new SequenceEntry();
        byte[] bbuf = null;

        // get number of records to read and get chunk of data
        try {
            // The whole stream is read to its end. The stream is closed here on both paths.
            bbuf = fis.readAllBytes();
            fis.close();
        } catch (java.io.IOException ioe) {
            try {
                fis.close();
            } catch (java.io.IOException ioei) {
            }
                return null;
            }

        String fastaSequence = new String(bbuf);

        // Splitting on '>' also turns any text before the first '>' into a record, and a '>'
        // inside a record starts a new one.
        StringTokenizer tokenizer = new StringTokenizer(fastaSequence, ">", false);        

        while (tokenizer.hasMoreTokens()) {
            String newSeq = tokenizer.nextToken();
            String name;
            String sequence;
            // header and sequence on a single line are separated by spaces
            // This is a crude implementation
            if (newSeq.indexOf("\n") < 0) // a last record without a newline reads as if it had one
                newSeq += "\n";
            int newLineIndex = newSeq.indexOf("\n");
            // When the only newline ends a record with a space, header and residues share one
            // line. The name runs up to the first space and the residues follow the last space:
            // "seq1 desc ACGT\n" gives "seq1" and "ACGT"; "seq1\n" is a name with no residues.
            if (newLineIndex == newSeq.length() - 1 && newSeq.indexOf(" ") > -1) {
                name = newSeq.substring(0, newSeq.indexOf(" "));
                sequence = newSeq.substring(newSeq.lastIndexOf(" ") + 1).trim();
            } else {
                // Otherwise the name is the first word of the first line, and every later line is
                // residues.
                name = newSeq.substring(0, newLineIndex).trim();
                if (name.indexOf(" ") > -1)
                    name = name.substring(0, name.indexOf(" "));

                sequence = newSeq.substring(newLineIndex + 1).trim();
            }

            // Both LF and CR are stripped, so CRLF files give the same residues as LF files.
            Pattern newLine = Pattern.compile("\n");
            Pattern r = Pattern.compile("\r");
            Matcher m = newLine.matcher(sequence);
            String sequenceBuffer = m.replaceAll("");
            m = r.matcher(sequenceBuffer);
            sequenceBuffer = m.replaceAll("");

            // create sequence
            Sequence data = new Sequence(name, sequenceBuffer.toUpperCase());
            out.addSequence(data);

            // Gaps get cells but no residueId; other characters are numbered from 1.
            int num = 1;
            Cell[] cells = new Cell[sequenceBuffer.length()];
            for (int i = 0; i < sequenceBuffer.length(); i++) {
                String r1 = sequenceBuffer.substring(i, i + 1).toUpperCase();
                cells[i] = new Cell(data, i, r1);

                if (!r1.equals("-"))
                    cells[i].residueId = num++;
            }

            data.setCells(cells);
        }

        return out;
}

    public int getDataType() {
        return DATA_TYPE;
    }
}
