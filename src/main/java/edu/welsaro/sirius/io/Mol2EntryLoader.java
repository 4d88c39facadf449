package edu.welsaro.sirius.io;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.StructureComponentRegistry;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads Tripos MOL2 files (.mol2): the ATOM and BOND sections of a molecule become a structure.
 * A file may hold several molecules (each opened by @<TRIPOS>MOLECULE); the model number picks
 * one of them, counted from 0, and -1 takes them all.
 */
public class Mol2EntryLoader extends TextEntryLoader {

	public String getLoaderName() {
		return "MOL2 Format";
	}

	String getSuffix() {
		return ".mol2";
	}

	/**
	 * Atom lines are "id name x y z type [substId [substName [charge]]]": the element is the part
	 * of the type before its dot ("C.ar" is carbon), the residue is the substructure (its name
	 * without trailing digits). Atom numbers are the ids, moved past the atoms of earlier
	 * molecules when several are taken. Bond lines are "id atom1 atom2 type"; "ar" is order 1.5,
	 * "am" and unknown types 1.
	 */
	Hashtable readComponents(String text, int model) {
		Vector atoms = new Vector();
		Vector bonds = new Vector();
		HashMap ids = new HashMap();
		String section = null;
		int record = -1;
		boolean take = false;
		int offset = 0;

		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("@<TRIPOS>")) {
				section = line.substring(9).toUpperCase();
				// a block without a MOLECULE section is one molecule
				if (section.equals("MOLECULE") || (record < 0 && section.equals("ATOM"))) {
					record++;
					take = model < 0 || record == model;
					ids = new HashMap();
					offset = atoms.size();
				}
				continue;
			}
			if (!take || line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+");
			if ("ATOM".equals(section) && f.length >= 6) {
				Atom atom = new Atom();
				int id = Integer.parseInt(f[0]);
				atom.number = offset + id;
				atom.name = f[1];
				atom.coordinate = new double[] { Double.parseDouble(f[2]), Double.parseDouble(f[3]),
						Double.parseDouble(f[4]) };
				String type = f[5];
				int dot = type.indexOf('.');
				setElement(atom, dot >= 0 ? type.substring(0, dot) : type);
				atom.residue_id = 1;
				if (f.length > 6) {
					try {
						atom.residue_id = Integer.parseInt(f[6]);
					} catch (NumberFormatException e) {
						atom.residue_id = 1;
					}
				}
				atom.compound = f.length > 7 ? compoundOf(f[7]) : "MOL";
				atom.chain_id = "_";
				atoms.add(atom);
				ids.put(new Integer(id), atom);
			} else if ("BOND".equals(section) && f.length >= 4) {
				Atom a0 = (Atom) ids.get(new Integer(Integer.parseInt(f[1])));
				Atom a1 = (Atom) ids.get(new Integer(Integer.parseInt(f[2])));
				if (a0 == null || a1 == null) {
					continue;
				}
				Bond bond = new Bond(a0, a1);
				bond.setOrder(orderOf(f[3]));
				bonds.add(bond);
			}
		}

		if (atoms.size() == 0) {
			return null;
		}
		Hashtable components = new Hashtable();
		components.put(StructureComponentRegistry.TYPE_ATOM, atoms);
		components.put(StructureComponentRegistry.TYPE_BOND, bonds);
		return components;
	}

	/**
	 * Sets the element from a symbol; when that is not an element, from the letters of the atom
	 * name (two, then one), else carbon.
	 */
	static void setElement(Atom atom, String symbol) {
		atom.setElement(symbol);
		if (atom.element != 0) {
			return;
		}
		String letters = atom.name.replaceAll("[^A-Za-z]", "");
		if (letters.length() >= 2) {
			atom.setElement(letters.substring(0, 2));
		}
		if (atom.element == 0 && letters.length() >= 1) {
			atom.setElement(letters.substring(0, 1));
		}
		if (atom.element == 0) {
			atom.element = 6;
		}
	}

	private static String compoundOf(String substName) {
		String name = substName.replaceAll("[0-9]+$", "");
		if (name.length() == 0 || name.startsWith("<") || name.startsWith("*")) {
			return "MOL";
		}
		return name;
	}

	private static float orderOf(String type) {
		if (type.equalsIgnoreCase("ar")) {
			return 1.5f;
		}
		if (type.equals("2")) {
			return 2.0f;
		}
		if (type.equals("3")) {
			return 3.0f;
		}
		return 1.0f;
	}

	/**
	 * The molecules of a MOL2 text as one entry, named after the first name line.
	 */
	public Entry loadFromString(String text) {
		String name = "MOL2";
		String[] lines = text.split("\r?\n");
		for (int i = 0; i + 1 < lines.length; i++) {
			if (lines[i].trim().equalsIgnoreCase("@<TRIPOS>MOLECULE")) {
				if (lines[i + 1].trim().length() > 0) {
					name = lines[i + 1].trim();
				}
				break;
			}
		}
		return loadText(text, name, -1);
	}
}
