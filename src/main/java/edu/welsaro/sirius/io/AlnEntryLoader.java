package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/** ALN Sequence Loader is used to read sequence data from a CLUSTALW
    alignment file.
  */
public class AlnEntryLoader implements FileEntryLoader {
    /**
      * url_string is the store of the current data load
      */
    protected   String   urlString = null;

    /**
     * Set from the file length or URL content length before parsing; a load with a non-positive
     * size stops before parsing.
     */
    private     long     expectedInputBytes = 1;
    private final int    DATA_TYPE = 1;

    /**
      * Return descriptive name of the loader
      */
    public String getLoaderName()  {
      return new String("CLUSTALW Alignment Format");
    }

    /**
      * Simple call to load entry into memory
      */
    public Entry load(String name, int numberOfModel) {
      // The URL branch runs when the file load gives nothing, as for a URL, which names no file.
      Entry out    = null;

      try {
        // treat as file
        File f = new File(name);
        out = load(f, numberOfModel);
      } catch (java.lang.NullPointerException npe) {
      }
      if (out == null) {
        try {
          // treat as url
          URL u = new URL(name);
          out = load(u, numberOfModel);
        } catch (MalformedURLException murle) {
        }
      }

      // The entry name and urlString are updated only after a successful load.
      if(out != null )  {
        urlString = name;
        out.setName( getEntryName(name));
      }

      return out;
    }

    /**
      * this method will simply check if a load can occur
      * @param filename fully qualified path
      */
    public boolean canLoad(String filename) {
        // The match is case-sensitive, so "x.ALN" is rejected here although getEntryName strips
        // ".ALN".
        if ( !filename.endsWith(".aln") ) {
            return false;
        } else {
            return true;
        }
    }

    /**
      * this method will load a specified file. It will check
      * that a file exists and that it can be read before loading.
      * @param f input file to read
      */
    public Entry load(File f, int modelNum) {
      Entry out = null;

      if (!canLoad(f)) {
        return null;
      }
      if (!f.exists()) {
        return null;
      }
      if (!f.canRead()) {
        return null;
      }

      // An empty file returns null before a stream is opened.
      expectedInputBytes = f.length();

      if (expectedInputBytes <= 0) {
        return null;
      }

      // create stream for file object, closed when the block ends
      try (FileInputStream fis = new FileInputStream(f)) {
        if( fis == null) {
          return null;
        }

        // urlString is recorded before parsing, so it changes even if parsing then returns null.
        urlString = f.toURL().toExternalForm();

        // create buffered stream for stream
        BufferedInputStream bin = new BufferedInputStream(fis);

        out = load(bin);

        if (out != null) {
          out.setName( getEntryName(f.toString()));
        }
      } catch ( java.io.FileNotFoundException fnfe) {
         return null;
      } catch ( java.net.MalformedURLException murle ) {
         return null;
      } catch ( java.lang.SecurityException se ) {
         return null;
      } catch ( java.io.IOException ioe ) {
         return null;
      }

      // return the entry
      return out;
    }


    /**
      * this method returns the given name without
      * its folder and extension, eg: dir/abc.aln => abc
      * @param name filename
      */
    public String getEntryName(String name)
    {
        // The directory part is dropped: "dir/abc.aln" gives "abc", and any other suffix gives null.
        int fset = name.lastIndexOf(File.separator) + 1;
        String es = name.substring(fset);

        if( name.endsWith(".aln") ) {    // get rid of the suffix
            es = es.substring(0,es.length()-4);
        } else if ( name.endsWith(".ALN") ) {
            es = es.substring(0,es.length()-4);
        } else
        {
            es = null;
        }

        return es;
    }

    /**
      * this method will simply check if a load can occur
      * @param f path to the file to be loaded
      */
    public boolean canLoad(File f) {
      if( !f.exists() ) {
        return false;
      }

      try {
        // check the extension on the URL form of the file name
        String testString = f.toURL().toExternalForm();

        return canLoad(testString);
      } catch (java.io.IOException ioe) {
      }

      return false;
    }

    /**
      * this method will load a specified URL object.
      * It will check for a valid URL before loading data.
      * @param u url of the data file
      */
    public Entry load(URL u, int numberOfModel) {

      Entry out = null;
      if ( !canLoad(u) ) {
        return null;
      }

      try {
        // get connection to the data file
        URLConnection uconn = u.openConnection();
        BufferedInputStream bin = null;

        // A length of 0, or -1 when the server sends none, returns null without reading.
        expectedInputBytes = uconn.getContentLength();

        if (expectedInputBytes <= 0) {
          return null;
        }

        InputStream in = uconn.getInputStream();
        if (in != null) {
          urlString = u.toExternalForm();
        }

        // create buffered stream for stream
        bin = new BufferedInputStream(in);

        try {
          out = load(bin);
        } finally {
          bin.close();
        }

        if (out != null) {
          out.setName( getEntryName(u.toString()));
        }

      } catch (java.io.IOException ioe) {
          return null;
      }

      // return the entry
      return out;
    }

    /**
      * this method will simply check if a load can occur
      * @param u url of the data load
      */
    public boolean canLoad(URL u) {
      return canLoad(u.toExternalForm());
    }


    /**
      * Parses CLUSTALW alignment data from the stream
      * into a SequenceEntry.
      */
    public Entry load(BufferedInputStream in) {

      if( in == null) {
        return null;
      }

      long expectedBytes  = this.expectedInputBytes;
      // Input arrives in 2048-byte chunks, and each line is assembled in a 100-byte buffer. A line
      // of up to 99 characters plus its newline fits; a 100th non-newline byte aborts the whole
      // load with null.
      byte buf[]          = new byte[2048];
      byte line[]         = new byte[100];
      int  read           = 0;
      int  lastRead       = 0;
      int  linept         = 0;
      int  len            = 0;
      String s            = new String("");
      String name         = new String("");
      String seq          = new String("");
      boolean seenFirstSeq = false;
      boolean seenPrevSeq = false;
      HashMap aln         = new HashMap();
      Vector  orderedKeys = new Vector();

      int expectedReads = (int)((float)expectedBytes/buf.length);

        // until the end of the stream, where read gives -1
        while (lastRead != -1) {
          // read buffer
          try {
            lastRead = in.read(buf, 0, buf.length);
            // a last line without its newline is ended here
            if (lastRead == -1 && linept > 0) {
              buf[0] = 10;
              lastRead = 1;
            }

            read += lastRead;

            // parse line of text
            for(int bufPos = 0; bufPos < lastRead; bufPos++) {
              line[linept] = buf[bufPos];

              if(buf[bufPos] == 10) {
                // generate data line
                s = (new String(line, 0, linept)).trim();

                // A line that starts with LF or CR counts as blank. Once a sequence line has been
                // seen, every later line appends to existing names instead of registering new
                // ones.
                if( (line[0] == 10) || (line[0] == 13) ) {
                  // a blank line after sequence data starts a new block
                  if ( seenFirstSeq )
                      seenPrevSeq = true;
                  linept = 0;
                  s = "";
                  continue;
                }
                else
                  if( s.regionMatches(0, "CLUSTAL", 0, 7) ) {
                    linept = 0;
                    s = "";
                    continue;
                  }

                // process data line
                s = s.replace('*',' ');
                s = s.replace('.',' ');
                s = s.replace(':',' ');

                StringTokenizer tk = new StringTokenizer(s);

                if( tk.hasMoreTokens() )  {

                  // Only the first two tokens are used, the name and the residues; a trailing
                  // residue count is dropped.
                  if ( seenPrevSeq ) {
                      name = tk.nextToken();

                      // A line with a name but no residues is skipped.
                      if( !tk.hasMoreTokens()) {
                        linept = 0;
                        continue;
                      }

                      seq =  tk.nextToken();
                      seq = seq.toUpperCase();

                      String prev = (String)aln.get(name);
                      prev = prev + seq;

                      aln.put(name, prev);
                  }
                  else {
                      // The first block fixes the names and their output order; later blocks
                      // concatenate onto them by name.
                      name = tk.nextToken();

                      if( !tk.hasMoreTokens()) {
                        linept = 0;
                        continue;
                      }

                      seq =  tk.nextToken();
                      seq = seq.toUpperCase();

                      seenFirstSeq = true;

                      orderedKeys.add(name);

                      aln.put(name, seq);
                      len++;
                  }

                  s = "";
                }
                linept = 0;
              } else {
                linept++;
              }
              if(linept >= line.length) {
                System.err.println("line buffer overflow!");
                return null;
              }
            }
          } catch (java.io.IOException ioe) {
            System.err.println("AlnStructureLoader.load: "+ioe);
            return null;
          }
        }

      // build sequence
      SequenceEntry out = new SequenceEntry();
      Iterator iter;
      // Loaders set TYPE to 2 on sequence entries; FragmentEntry sets 1.
      out.TYPE = 2;

      for ( iter = orderedKeys.iterator(); iter.hasNext(); ) {
          name = (String)iter.next() ;
          seq  = (String) aln.get(name);

          Sequence data = new Sequence(name,seq);
          int num = 1;

          // There is one cell per column, gaps included. Only non-gap cells are numbered from 1,
          // so "A-C" gives residueId 1, none, 2.
          Cell[] cells = new Cell[seq.length()];

          for( int i=0; i < seq.length(); i++ ) {
              String r = seq.substring(i,i+1);
              cells[i] = new Cell(data,i,r);

              if (!r.equals("-")) {
                  cells[i].residueId = num++;
              }
          }

          data.setCells(cells);

          out.addSequence(data);
      }

      return out;
    }

    public int getDataType() {
      return DATA_TYPE;
    }
}
