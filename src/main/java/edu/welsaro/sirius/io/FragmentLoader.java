package edu.welsaro.sirius.io;

import edu.welsaro.sirius.util.IOHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Loads one record of a fragment dictionary: ids below 101 from the bundled dictionary
 * (fragments.dic beside this class), from 101 up from ~/.sirius/custom_fragments.dic. A record
 * is "@FRAGMENT:id", "@MOLECULE" (or "@MOLECULE:AA"), the name line ("name $ code" for amino
 * acids), the look-at, up and centre lines (three tab-separated numbers), the Mol2 text, then
 * "@ATTACH:ids" and "@END".
 */
public class FragmentLoader {

	/**
	 * The name, the three vectors and the Mol2 text of a record.
	 */
	private static class Record {
		String name;
		double[] lookAt;
		double[] up;
		double[] center;
		String mol2;
	}

	public FragmentLoader() {
	}

	/**
	 * The fragment as a structure entry (TYPE 1) carrying its name, id and view vectors; null
	 * when no record has that id.
	 */
	public FragmentEntry loadFragment(String id) {
		Record record;
		try {
			record = readRecord(id, Integer.parseInt(id.trim()) < 101);
		} catch (NumberFormatException e) {
			return null;
		}
		if (record == null) {
			return null;
		}
		StructureEntry loaded = (StructureEntry) IOHandler.loadMol2FromString(record.mol2);
		if (loaded == null) {
			return null;
		}
		FragmentEntry entry = new FragmentEntry();
		entry.setStructure(loaded.getStructure());
		entry.setName(record.name);
		entry.setFragmentId(id);
		entry.setLookAt(record.lookAt);
		entry.setUp(record.up);
		entry.setCenter(record.center);
		return entry;
	}

	/**
	 * The atoms and bonds of a record (StructureComponentRegistry.TYPE_ATOM and TYPE_BOND, each a
	 * Vector), from the bundled dictionary when builtin is true, else from the custom file.
	 */
	public Hashtable loadFragmentComponents(String id, boolean builtin) {
		Record record = readRecord(id, builtin);
		if (record == null) {
			return null;
		}
		return new Mol2EntryLoader().readComponents(record.mol2, -1);
	}

	private Record readRecord(String id, boolean builtin) {
		String text;
		try {
			InputStream in;
			if (builtin) {
				in = FragmentLoader.class.getResourceAsStream("fragments.dic");
				if (in == null) {
					return null;
				}
			} else {
				File file = new File(System.getProperty("user.home") + File.separator + ".sirius"
						+ File.separator + "custom_fragments.dic");
				if (!file.exists()) {
					return null;
				}
				in = new FileInputStream(file);
			}
			try {
				text = TextEntryLoader.readText(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println("FragmentLoader: " + e);
			return null;
		}

		String[] lines = text.split("\r?\n");
		int i = 0;
		while (i < lines.length && !(lines[i].startsWith("@FRAGMENT:")
				&& lines[i].substring(10).trim().equals(id.trim()))) {
			if (lines[i].startsWith("@CLOSE")) {
				return null;
			}
			i++;
		}
		if (i >= lines.length) {
			return null;
		}
		i++;
		// the @MOLECULE tag, then the name line
		if (i + 4 >= lines.length || !lines[i].startsWith("@MOLECULE")) {
			return null;
		}
		Record record = new Record();
		String name = lines[i + 1];
		if (lines[i].startsWith("@MOLECULE:AA") && name.indexOf('$') >= 0) {
			name = name.substring(0, name.indexOf('$'));
		}
		record.name = name.trim();
		record.lookAt = readVector(lines[i + 2]);
		record.up = readVector(lines[i + 3]);
		record.center = readVector(lines[i + 4]);
		StringBuffer mol2 = new StringBuffer();
		for (i = i + 5; i < lines.length; i++) {
			if (lines[i].startsWith("@ATTACH") || lines[i].startsWith("@END")) {
				break;
			}
			mol2.append(lines[i]).append("\n");
		}
		record.mol2 = mol2.toString();
		return record;
	}

	private static double[] readVector(String line) {
		double[] v = new double[3];
		StringTokenizer tok = new StringTokenizer(line);
		for (int k = 0; k < 3 && tok.hasMoreTokens(); k++) {
			v[k] = Double.parseDouble(tok.nextToken());
		}
		return v;
	}
}
