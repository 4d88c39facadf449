package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.StructureComponentRegistry;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads MDL SD files (.sdf): records in the V2000 molfile layout, separated by "$$$$" lines. The
 * model number picks one record, counted from 0; -1 takes them all, each record its own residue.
 */
public class SDFEntryLoader extends TextEntryLoader {

	public String getLoaderName() {
		return "SD Format";
	}

	String getSuffix() {
		return ".sdf";
	}

	/**
	 * A record is three header lines, the counts line (atoms in columns 1-3, bonds in 4-6), the
	 * atom lines (x, y, z in three 10-column fields, the symbol in columns 32-34, the charge code
	 * in 37-39) and the bond lines (the two atom positions in columns 1-3 and 4-6, the type in
	 * 7-9: 1 to 3, or 4 for aromatic, order 1.5). Atoms are named by symbol and position ("C1")
	 * and numbered from 1 over all records taken.
	 */
	Hashtable readComponents(String text, int model) {
		Vector atoms = new Vector();
		Vector bonds = new Vector();

		String[] lines = text.split("\r?\n");
		int start = 0;
		int record = 0;
		while (start < lines.length) {
			int end = start;
			while (end < lines.length && !lines[end].startsWith("$$$$")) {
				end++;
			}
			if ((model < 0 || record == model) && end - start >= 4) {
				readRecord(lines, start, record, atoms, bonds);
			}
			record++;
			start = end + 1;
		}

		if (atoms.size() == 0) {
			return null;
		}
		Hashtable components = new Hashtable();
		components.put(StructureComponentRegistry.TYPE_ATOM, atoms);
		components.put(StructureComponentRegistry.TYPE_BOND, bonds);
		return components;
	}

	private void readRecord(String[] lines, int start, int record, Vector atoms, Vector bonds) {
		String counts = lines[start + 3];
		int atomCount = Integer.parseInt(field(counts, 0, 3));
		int bondCount = Integer.parseInt(field(counts, 3, 6));

		Atom[] recordAtoms = new Atom[atomCount];
		int line = start + 4;
		for (int i = 0; i < atomCount; i++, line++) {
			String s = lines[line];
			Atom atom = new Atom();
			atom.number = atoms.size() + 1;
			atom.coordinate = new double[] { Double.parseDouble(field(s, 0, 10)),
					Double.parseDouble(field(s, 10, 20)), Double.parseDouble(field(s, 20, 30)) };
			String symbol = field(s, 31, 34);
			atom.name = symbol + (i + 1);
			Mol2EntryLoader.setElement(atom, symbol);
			String charge = field(s, 36, 39);
			if (charge.length() > 0) {
				int code = Integer.parseInt(charge);
				// codes 1-3 are +3..+1, 5-7 are -1..-3; 4 is a radical
				if (code >= 1 && code <= 7 && code != 4) {
					atom.formalCharge = 4 - code;
				}
			}
			atom.compound = "MOL";
			atom.chain_id = "_";
			atom.residue_id = record + 1;
			atoms.add(atom);
			recordAtoms[i] = atom;
		}

		for (int i = 0; i < bondCount; i++, line++) {
			String s = lines[line];
			Atom a0 = recordAtoms[Integer.parseInt(field(s, 0, 3)) - 1];
			Atom a1 = recordAtoms[Integer.parseInt(field(s, 3, 6)) - 1];
			int type = Integer.parseInt(field(s, 6, 9));
			Bond bond = new Bond(a0, a1);
			bond.setOrder(type == 4 ? 1.5f : (type == 2 || type == 3 ? (float) type : 1.0f));
			bonds.add(bond);
		}
	}

	/**
	 * The trimmed text of columns from..to-1 of a line, shortened where the line is.
	 */
	private static String field(String line, int from, int to) {
		if (from >= line.length()) {
			return "";
		}
		return line.substring(from, Math.min(to, line.length())).trim();
	}
}
