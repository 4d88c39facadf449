package edu.welsaro.sirius.io;

import edu.welsaro.sirius.util.IOHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a GCG MSF multiple alignment: the "Name:" lines before "//" give the sequences and their
 * order, the blocks after it give the residues. The gap symbols '.' and '~' become '-'.
 */
public class MsfEntryLoader implements FileEntryLoader {
	private final int DATA_TYPE = 1;

	public String getLoaderName() {
		return "GCG MSF Alignment Format";
	}

	public boolean canLoad(String name) {
		return name.toLowerCase().endsWith(".msf");
	}

	public boolean canLoad(File f) {
		return f.exists() && canLoad(f.getName());
	}

	public boolean canLoad(URL u) {
		return canLoad(u.getPath());
	}

	public Entry load(String name, int model) {
		// a name that gives no file load is tried as a URL, as in the other loaders
		Entry out = load(new File(name), model);
		try {
			return out != null ? out : load(new URL(name), model);
		} catch (java.net.MalformedURLException e) {
			return null;
		}
	}

	public Entry load(File f, int model) {
		if (!canLoad(f) || !f.canRead()) {
			return null;
		}
		try {
			return load(new FileInputStream(f), f.getName());
		} catch (IOException e) {
			System.err.println("MsfEntryLoader.load: " + e);
			return null;
		}
	}

	public Entry load(URL u, int model) {
		if (!canLoad(u)) {
			return null;
		}
		try {
			return load(u.openStream(), u.getPath());
		} catch (IOException e) {
			System.err.println("MsfEntryLoader.load: " + e);
			return null;
		}
	}

	/**
	 * Parses the stream, closes it, and names the entry after the file that path ends in.
	 */
	private Entry load(InputStream in, String path) throws IOException {
		Entry out;
		try {
			out = load(new InputStreamReader(in));
		} finally {
			in.close();
		}
		if (out != null) {
			out.setName(getEntryName(path));
		}
		return out;
	}

	/**
	 * Parses MSF text held in memory.
	 */
	public Entry loadFromString(String text) {
		try {
			return load(new StringReader(text));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The file's own name without its folder and its ".msf" suffix.
	 */
	public String getEntryName(String name) {
		name = name.substring(name.lastIndexOf(File.separator) + 1);
		return canLoad(name) ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * Returns a SequenceEntry, or null when the text has no "//" line or names no sequence.
	 */
	private Entry load(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		Vector names = new Vector();
		HashMap residues = new HashMap();
		boolean inBlocks = false;
		String line;
		while ((line = in.readLine()) != null) {
			StringTokenizer tk = new StringTokenizer(line);
			if (!tk.hasMoreTokens()) {
				continue;
			}
			String first = tk.nextToken();
			if (!inBlocks) {
				if (first.equals("//")) {
					inBlocks = true;
				} else if (first.equals("Name:") && tk.hasMoreTokens()) {
					String name = tk.nextToken();
					if (!residues.containsKey(name)) {
						names.add(name);
						residues.put(name, new StringBuffer());
					}
				}
				continue;
			}
			// block lines start with a sequence name; the position lines above them do not
			StringBuffer seq = (StringBuffer) residues.get(first);
			if (seq == null) {
				continue;
			}
			while (tk.hasMoreTokens()) {
				seq.append(tk.nextToken());
			}
		}
		if (!inBlocks || names.isEmpty()) {
			return null;
		}

		SequenceEntry out = new SequenceEntry();
		out.TYPE = 2;
		for (int k = 0; k < names.size(); k++) {
			String name = (String) names.get(k);
			String seq = residues.get(name).toString().replace('.', '-').replace('~', '-');
			out.addSequence(IOHandler.makeSequence(name, seq, null));
		}
		return out;
	}

	public int getDataType() {
		return DATA_TYPE;
	}
}
