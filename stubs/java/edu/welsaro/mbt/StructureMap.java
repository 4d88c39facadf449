// Stand-in for the structure toolkit: what is derived from a structure's atoms, bonds and
// secondary-structure records (residues, chains, conformation, bonding, centre).
package edu.welsaro.mbt;

import edu.welsaro.mbt.viewables.StructureStyles;
import edu.welsaro.sirius.util.DNAProperties;
import edu.welsaro.sirius.util.ProteinProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Vector;

/**
 * Built once per structure (Structure.getStructureMap()). Bonds are exactly those the structure
 * holds (from residue templates and CONECT records): none are guessed from distances, so a ligand
 * without CONECT records stays unbonded.
 */
public class StructureMap {
	private static final String[] PROTEIN_BACKBONE = { "N", "CA", "C", "O", "OXT" };
	private static final String[] NUCLEIC_BACKBONE = { "P", "OP1", "OP2", "O1P", "O2P", "O5'",
			"C5'", "C4'", "C3'", "O3'", "O5*", "C5*", "C4*", "C3*", "O3*" };

	private final Structure structure;
	private final Vector atoms = new Vector();
	private final Vector bonds = new Vector();
	private final Vector residues = new Vector();
	private final Vector chains = new Vector();
	private final HashMap atomBonds = new HashMap();
	private final LinkedHashMap chainsById = new LinkedHashMap();
	private final double[] center = new double[3];
	private StructureStyles styles;

	public StructureMap(Structure structure) {
		this.structure = structure;

		int count = structure.getStructureComponentCount(StructureComponentRegistry.TYPE_ATOM);
		Residue residue = null;
		for (int i = 0; i < count; i++) {
			Atom atom = (Atom) structure.getStructureComponentByIndex(StructureComponentRegistry.TYPE_ATOM, i);
			atoms.add(atom);
			// consecutive atoms of one chain, residue number and compound form a residue
			if (!holds(residue, atom)) {
				residue = newResidue(atom);
			}
			addToResidue(residue, atom);
		}

		count = structure.getStructureComponentCount(StructureComponentRegistry.TYPE_BOND);
		for (int i = 0; i < count; i++) {
			addBond((Bond) structure.getStructureComponentByIndex(StructureComponentRegistry.TYPE_BOND, i));
		}

		// the first record that holds a residue decides its type; helices before strands before turns
		String[] types = { StructureComponentRegistry.TYPE_HELIX, StructureComponentRegistry.TYPE_STRAND,
				StructureComponentRegistry.TYPE_TURN };
		for (int t = types.length - 1; t >= 0; t--) {
			count = structure.getStructureComponentCount(types[t]);
			for (int i = 0; i < count; i++) {
				Conformation c = (Conformation) structure.getStructureComponentByIndex(types[t], i);
				for (int r = 0; r < residues.size(); r++) {
					Residue res = (Residue) residues.get(r);
					if (c.contains(res)) {
						res.setConformationType(types[t]);
					}
				}
			}
		}

		updateCenter();
	}

	/** Whether the residue is the one the atom names by chain, residue number and compound. */
	private static boolean holds(Residue residue, Atom atom) {
		return residue != null && Objects.equals(residue.getChainId(), atom.chain_id)
				&& residue.getResidueId() == atom.residue_id
				&& Objects.equals(residue.getCompoundCode(), atom.compound);
	}

	private Residue newResidue(Atom atom) {
		String classification = "Ligand";
		if (ProteinProperties.isAminoAcid(atom.compound)) {
			classification = "Amino Acid";
		} else if (DNAProperties.isNucleicAcid(atom.compound)) {
			classification = "Nucleic Acid";
		}
		Residue residue = new Residue(atom.compound, atom.chain_id, atom.residue_id, classification);
		residue.structure = structure;
		residues.add(residue);

		Chain chain = (Chain) chainsById.get(atom.chain_id);
		if (chain == null) {
			chain = new Chain(atom.chain_id);
			chain.structure = structure;
			chainsById.put(atom.chain_id, chain);
			chains.add(chain);
		}
		chain.addResidue(residue);
		return residue;
	}

	private void addToResidue(Residue residue, Atom atom) {
		residue.addAtom(atom);
		atom.structure = structure;
		String classification = residue.getClassification();
		String[] names = null;
		if (classification.equals("Amino Acid")) {
			names = PROTEIN_BACKBONE;
			if ("CA".equals(atom.name)) {
				residue.setAlphaAtom(atom);
			}
		} else if (classification.equals("Nucleic Acid")) {
			names = NUCLEIC_BACKBONE;
			if ("P".equals(atom.name) || (residue.getAlphaAtom() == null
					&& ("C4'".equals(atom.name) || "C4*".equals(atom.name)))) {
				residue.setAlphaAtom(atom);
			}
		}
		if (residue.getAlphaAtom() == null && classification.equals("Ligand")) {
			residue.setAlphaAtom(atom);
		}
		atom.backbone = false;
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(atom.name)) {
				atom.backbone = true;
			}
		}
	}

	private void addBond(Bond bond) {
		bond.structure = structure;
		bonds.add(bond);
		for (int k = 0; k < 2; k++) {
			Atom a = bond.getAtom(k);
			Vector v = (Vector) atomBonds.get(a);
			if (v == null) {
				v = new Vector();
				atomBonds.put(a, v);
			}
			v.add(bond);
		}
	}

	/**
	 * The centre is the mean of the atom coordinates; the same array is updated in place.
	 */
	private void updateCenter() {
		double x = 0, y = 0, z = 0;
		int n = atoms.size();
		for (int i = 0; i < n; i++) {
			double[] c = ((Atom) atoms.get(i)).coordinate;
			x += c[0];
			y += c[1];
			z += c[2];
		}
		if (n > 0) {
			center[0] = x / n;
			center[1] = y / n;
			center[2] = z / n;
		}
	}

	public int getAtomCount() {
		return atoms.size();
	}

	public Atom getAtom(int index) {
		return (Atom) atoms.get(index);
	}

	public int getResidueCount() {
		return residues.size();
	}

	public Residue getResidue(int index) {
		return (Residue) residues.get(index);
	}

	public Residue getResidue(Atom atom) {
		return atom.residue;
	}

	public int getChainCount() {
		return chains.size();
	}

	public Chain getChain(int index) {
		return (Chain) chains.get(index);
	}

	public Chain getChain(Atom atom) {
		return (Chain) chainsById.get(atom.chain_id);
	}

	/**
	 * The bonds of an atom (the stored list; empty when it has none).
	 */
	public Vector getBonds(Atom atom) {
		Vector v = (Vector) atomBonds.get(atom);
		return v == null ? new Vector() : v;
	}

	/**
	 * The atoms bonded to an atom, in the order of its bonds.
	 */
	public Vector getAtoms(Atom atom) {
		Vector out = new Vector();
		Vector v = (Vector) atomBonds.get(atom);
		for (int i = 0; v != null && i < v.size(); i++) {
			Bond b = (Bond) v.get(i);
			out.add(b.getAtom(0) == atom ? b.getAtom(1) : b.getAtom(0));
		}
		return out;
	}

	public double[] getCenter() {
		return center;
	}

	/**
	 * Adds an atom (a new hydrogen) bonded to an atom of this structure, with the given number.
	 * It joins its parent's residue and chain.
	 */
	public void addAtom(Atom atom, Atom parent, Bond bond, int number) {
		atom.number = number;
		addAtom(atom, parent, bond);
	}

	/**
	 * Adds an atom bonded to an atom of this structure, numbered one past the highest number.
	 * A polymer atom (nonPolymer false) joins its parent's residue and sits on the backbone when
	 * its parent does; on a ligand it never counts as backbone. A polymer atom that names its own
	 * compound (an amino acid the builder attaches) keeps its compound, chain and residue number
	 * and joins its parent's residue when that is the one it names, else starts that residue.
	 */
	public void addAtom(Atom atom, Atom parent, Bond bond, boolean nonPolymer) {
		int max = 0;
		for (int i = 0; i < atoms.size(); i++) {
			max = Math.max(max, ((Atom) atoms.get(i)).number);
		}
		atom.number = max + 1;
		if (!nonPolymer && atom.compound != null) {
			Residue residue = parent.residue;
			if (!holds(residue, atom)) {
				residue = newResidue(atom);
			}
			atoms.add(atom);
			addToResidue(residue, atom);
			addBond(bond);
			updateCenter();
			return;
		}
		addAtom(atom, parent, bond);
		if (nonPolymer) {
			atom.backbone = false;
		}
	}

	private void addAtom(Atom atom, Atom parent, Bond bond) {
		atom.compound = parent.compound;
		atom.chain_id = parent.chain_id;
		atom.residue_id = parent.residue_id;
		atom.structure = structure;
		atoms.add(atom);
		if (parent.residue != null) {
			parent.residue.addAtom(atom);
		}
		atom.backbone = parent.backbone;
		if (bond != null) {
			addBond(bond);
		}
		updateCenter();
	}

	/**
	 * Adds a bond between two atoms already in this structure (the builder closing a ring of a
	 * fragment it attached).
	 */
	public void addNewBond(Bond bond) {
		addBond(bond);
	}

	/**
	 * How this structure is shown; made on first use and kept.
	 */
	public StructureStyles getStructureStyles() {
		if (styles == null) {
			styles = new StructureStyles(this);
		}
		return styles;
	}

	/**
	 * Takes an atom (a hydrogen being deleted) and its bonds out of the structure.
	 */
	public void removeAtom(Atom atom) {
		Vector v = (Vector) atomBonds.remove(atom);
		for (int i = 0; v != null && i < v.size(); i++) {
			Bond b = (Bond) v.get(i);
			bonds.remove(b);
			Vector other = (Vector) atomBonds.get(b.getAtom(0) == atom ? b.getAtom(1) : b.getAtom(0));
			if (other != null) {
				other.remove(b);
			}
		}
		atoms.remove(atom);
		if (atom.residue != null) {
			atom.residue.removeAtom(atom);
		}
		updateCenter();
	}
}
