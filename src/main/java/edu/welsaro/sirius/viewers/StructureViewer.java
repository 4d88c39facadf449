package edu.welsaro.sirius.viewers;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Chain;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.util.ElementProperties;
import edu.welsaro.mbt.viewables.StructureStyles;
import edu.welsaro.mbt.viewables.StylesPreferences;
import edu.welsaro.mbt.viewers.GeometryViewer;
import edu.welsaro.sirius.builder.FragmentRecord;
import edu.welsaro.sirius.builder.FragmentRegistry;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.io.EntryFactory;
import edu.welsaro.sirius.io.FragmentEntry;
import edu.welsaro.sirius.util.Location;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.util.StructureMath;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The structure view: the loaded structures and their names, named atom sets, ribbons and
 * visibility of the selection, saved starting coordinates, and the geometry viewer that draws
 * them. A pick in the geometry viewer goes to the manager's open DisplayDialog.
 */
public class StructureViewer implements GeometryViewer.Scene {
	private final Manager manager;
	private final GeometryViewer geometryViewer;
	private final Vector structures = new Vector();
	private final HashMap names = new HashMap();
	private final Vector atomSetNames = new Vector();
	private final HashMap atomSets = new HashMap();
	// Structure -> HashMap (Atom or the live centre array -> saved coordinate)
	private final HashMap initialCoordinates = new HashMap();

	public StructureViewer(Manager manager) {
		this.manager = manager;
		geometryViewer = new GeometryViewer(this);
		geometryViewer.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				viewClicked(e.getX(), e.getY());
			}
		});
	}

	public GeometryViewer getGeometryViewer() {
		return geometryViewer;
	}

	public Manager getManager() {
		return manager;
	}

	// --- loaded structures ---

	/** Shows a structure under a name; the first one sets the view. */
	public void addStructure(Structure structure, String name) {
		structures.add(structure);
		names.put(structure, name);
		if (structures.size() == 1) geometryViewer.resetCamera();
		geometryViewer.updateView();
	}

	public void removeStructure(Structure structure) {
		structures.remove(structure);
		names.remove(structure);
		initialCoordinates.remove(structure);
		geometryViewer.updateView();
	}

	public Vector getLoadedStructures() {
		return structures;
	}

	public String getStructureName(Structure structure) {
		return (String)names.get(structure);
	}

	// --- named atom sets ---

	/** Stores a named set of Residues and Atoms; a new set of the same name replaces it. */
	public void createSet(String name, Vector components) {
		if (!atomSetNames.contains(name)) atomSetNames.add(name);
		atomSets.put(name, components);
	}

	public Vector getAtomSetNames() {
		return atomSetNames;
	}

	public HashMap getAtomSets() {
		return atomSets;
	}

	// --- ribbons and visibility of the selection ---

	/** A polymer residue that is selected or has a selected backbone atom. */
	private static boolean inSelection(Residue r, StructureStyles styles) {
		if (!r.getClassification().equals("Amino Acid") && !r.getClassification().equals("Nucleic Acid")) return false;
		if (styles.isSelected(r)) return true;
		for (int k = 0; k < r.getAtomCount(); k++) {
			if (r.getAtom(k).backbone && styles.isSelected(r.getAtom(k))) return true;
		}
		return false;
	}

	/**
	 * Gives the selected polymer residues a ribbon of the given width (Angstrom), smooth when
	 * StylesPreferences.smoothRibbon is set. Type (1 ribbon, 3 trace) and height have no
	 * effect on the flat drawing.
	 */
	public void createRibbonInSelection(int type, float height, float width, boolean update) {
		setRibbonInSelection(true, type, width, height);
	}

	/** Puts ribbons on (on true) or takes them off the selected polymer residues. */
	public void setRibbonInSelection(boolean on, int type, float width, float height) {
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			StructureStyles styles = map.getStructureStyles();
			for (int i = 0; i < map.getResidueCount(); i++) {
				Residue r = map.getResidue(i);
				if (!inSelection(r, styles)) continue;
				if (on) styles.setRibbon(r, width, StylesPreferences.smoothRibbon);
				else styles.removeRibbon(r);
			}
		}
	}

	public void removeRibbon(Chain chain, boolean update) {
		StructureStyles styles = chain.structure.getStructureMap().getStructureStyles();
		for (int i = 0; i < chain.getResidueCount(); i++) {
			styles.removeRibbon(chain.getResidue(i));
		}
	}

	/** 0 shows the selected atoms, 2 hides them. */
	public void setVisibilityInSelection(int visibility) {
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			StructureStyles styles = map.getStructureStyles();
			for (int i = 0; i < map.getAtomCount(); i++) {
				Atom a = map.getAtom(i);
				if (styles.isSelected(a)) styles.setVisible(a, visibility != 2);
			}
		}
	}

	// --- coordinates ---

	/** Keeps a copy of every atom's coordinate and of the centre, for restoreInitialCoordinates. */
	public void saveInitialCoordinates(Structure structure) {
		StructureMap map = structure.getStructureMap();
		HashMap saved = new HashMap();
		for (int i = 0; i < map.getAtomCount(); i++) {
			Atom a = map.getAtom(i);
			saved.put(a, a.coordinate.clone());
		}
		saved.put(map.getCenter(), map.getCenter().clone());
		initialCoordinates.put(structure, saved);
	}

	public Object getInitialCoordinates(Structure structure) {
		return initialCoordinates.get(structure);
	}

	/** Writes the saved coordinates back into the atoms and the centre. */
	public void restoreInitialCoordinates(Structure structure) {
		HashMap saved = (HashMap)initialCoordinates.get(structure);
		if (saved == null) return;
		for (Iterator it = saved.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			double[] target = key instanceof Atom ? ((Atom)key).coordinate : (double[])key;
			System.arraycopy((double[])saved.get(key), 0, target, 0, 3);
		}
		updateAppearance();
	}

	/** Puts the camera back: looking down -z at the centre of all structures. */
	public void resetView() {
		geometryViewer.resetCamera();
		geometryViewer.updateView();
	}

	/** Redraws after atoms were moved, added or removed. */
	public void updateAppearance() {
		geometryViewer.updateView();
	}

	/**
	 * Coordinates the viewer keeps apart from the atoms' own. This view moves its camera, never
	 * the atoms, so it keeps none and returns null.
	 */
	public HashMap getTransformedCoordinates() {
		return null;
	}

	/** Shows an atom that was just added to its structure's map; batch leaves the redraw for later. */
	public void addAtom(Atom atom, boolean batch) {
		atom.structure.getStructureMap().getStructureStyles().setVisible(atom, true);
		if (!batch) updateAppearance();
	}

	/** Takes a hydrogen and its bond out of its structure. */
	public void deleteHydrogen(Atom atom, boolean batch) {
		StructureMap map = atom.structure.getStructureMap();
		map.getStructureStyles().setSelected(atom, false, false, false);
		map.removeAtom(atom);
		if (!batch) updateAppearance();
	}

	/**
	 * Drops the monitors (distance, H-bond, bump and label marks) before a saved view replaces
	 * the loaded entries. This view draws none, so there is nothing to drop.
	 */
	public void removeMonitors() {
	}

	// --- picks ---

	/** Label of a picked atom, e.g. "ALA3A.CA" (compound, residue number, chain, atom name). */
	public static String getLabel(Atom atom) {
		return atom.compound + atom.residue_id + atom.chain_id + "." + atom.name;
	}

	/** A pick goes to the open DisplayDialog. */
	public void atomPicked(Atom atom) {
		DisplayDialog dialog = manager.getDisplayDialog();
		if (dialog != null) {
			dialog.processPick(getLabel(atom), atom);
		}
		// with no dialog open, a pick on a hydrogen attaches the fragment chosen in the builder
		else if (!manager.getDisplayDialogStatus() && FragmentRegistry.activeFragment != null
				&& getBondOrder(FragmentRegistry.activeFragment) == 0 && atom.element == 1) {
			if (!attachFragment(atom, FragmentRegistry.activeFragment)) {
				manager.displayErrorMessage("The fragment could not be attached to this atom.");
			}
		}
	}

	// --- builder ---

	/**
	 * A click in the view with no dialog open: with a bond button chosen, the bond under the
	 * pointer takes its order; with a fragment chosen and nothing loaded, the fragment starts a
	 * new structure.
	 */
	private void viewClicked(int x, int y) {
		String id = FragmentRegistry.activeFragment;
		if (id == null || manager.getDisplayDialogStatus()) return;
		float order = getBondOrder(id);
		if (order > 0) {
			Bond bond = geometryViewer.getBondAt(x, y);
			if (bond != null) setBondOrder(bond, order);
		} else if (structures.size() == 0) {
			if (startStructure(id) == null) {
				manager.displayErrorMessage("The fragment could not be loaded.");
			}
		}
	}

	/** The order a bond record stands for (41 single, 42 aromatic, 43 double, 44 triple), else 0. */
	private static float getBondOrder(String id) {
		if (id.equals("41")) return 1.0f;
		if (id.equals("42")) return 1.5f;
		if (id.equals("43")) return 2.0f;
		if (id.equals("44")) return 3.0f;
		return 0;
	}

	/**
	 * Loads a fragment as a new entry, shown in the orientation it was saved with.
	 * @return the entry, or null when no fragment has that id
	 */
	public FragmentEntry startStructure(String id) {
		FragmentEntry entry = EntryFactory.loadFragment(id);
		if (entry == null) return null;
		manager.addEntry(entry, true);
		if (structures.size() == 1 && entry.getLookAt() != null && entry.getUp() != null) {
			geometryViewer.setOrientation(entry.getLookAt(), entry.getUp());
			geometryViewer.updateView();
		}
		return entry;
	}

	/**
	 * Gives a bond a new order; its two atoms then gain or lose hydrogens to match their valency.
	 * A single bond puts an atom with no other multiple bond back to sp3.
	 */
	public void setBondOrder(Bond bond, float order) {
		bond.setOrder(order);
		for (int k = 0; k < 2; k++) {
			Atom a = bond.getAtom(k);
			if (order == 1.0f) {
				boolean multiple = false;
				Vector bonds = a.structure.getStructureMap().getBonds(a);
				for (int i = 0; i < bonds.size(); i++) {
					if (((Bond)bonds.get(i)).order > 1.0f) multiple = true;
				}
				if (!multiple) a.hybridization = Atom.SP3;
			}
		}
		StructureMath.checkHydrogens(bond.getAtom(0), this, 7.0f, true);
		StructureMath.checkHydrogens(bond.getAtom(1), this, 7.0f, true);
		updateAppearance();
	}

	/**
	 * Attaches a fragment at a hydrogen of a loaded structure: the fragment is turned and moved so
	 * that the bond to its attachment hydrogen lies on the picked hydrogen's bond, pointing the
	 * other way; both hydrogens go and the two heavy atoms are bonded at their bond length.
	 * @return false when the atom is not a singly bonded hydrogen or the fragment cannot be had
	 */
	public boolean attachFragment(Atom hydrogen, String id) {
		StructureMap map = hydrogen.structure.getStructureMap();
		Vector bonds = map.getBonds(hydrogen);
		String attachment = FragmentRegistry.getAttachmentPoint(id);
		if (hydrogen.element != 1 || bonds.size() != 1 || attachment == null) return false;
		Bond targetBond = (Bond)bonds.get(0);
		Atom heavy = targetBond.getAtom(0) == hydrogen ? targetBond.getAtom(1) : targetBond.getAtom(0);

		FragmentEntry entry = EntryFactory.loadFragment(id);
		if (entry == null) return false;
		StructureMap fragmentMap = entry.getStructure().getStructureMap();
		Atom fragmentHydrogen = null;
		for (int i = 0; i < fragmentMap.getAtomCount(); i++) {
			if (Integer.toString(fragmentMap.getAtom(i).number).equals(attachment.trim())) {
				fragmentHydrogen = fragmentMap.getAtom(i);
			}
		}
		if (fragmentHydrogen == null || fragmentMap.getBonds(fragmentHydrogen).size() != 1) return false;
		Bond fragmentBond = (Bond)fragmentMap.getBonds(fragmentHydrogen).get(0);
		Atom root = fragmentBond.getAtom(0) == fragmentHydrogen ? fragmentBond.getAtom(1) : fragmentBond.getAtom(0);

		// the fragment's root atom is put at the origin first, so that the move is a turn about
		// it followed by a shift to its place beside the picked hydrogen's atom
		double[] rootPosition = root.coordinate.clone();
		for (int i = 0; i < fragmentMap.getAtomCount(); i++) {
			double[] c = fragmentMap.getAtom(i).coordinate;
			for (int k = 0; k < 3; k++) c[k] -= rootPosition[k];
		}
		Location start = StructureMath.getBondLocation(fragmentBond);
		Location target = StructureMath.getBondLocation(targetBond);
		start.up = perpendicular(start.lookAt, start.up);
		target.up = perpendicular(target.lookAt, target.up);
		double length = ElementProperties.getBondLength(heavy.element, root.element);
		double norm = Math.sqrt(target.lookAt[0]*target.lookAt[0] + target.lookAt[1]*target.lookAt[1] + target.lookAt[2]*target.lookAt[2]);
		for (int k = 0; k < 3; k++) {
			target.position[k] = heavy.coordinate[k] + target.lookAt[k] / norm * length;
			target.lookAt[k] = -target.lookAt[k];
		}
		StructureMath.transformStructure(start, target, entry.getStructure());

		// an amino acid becomes a residue of its own, one past the highest of the picked chain
		int index = Integer.parseInt(id);
		FragmentRecord record = FragmentRegistry.getFragmentRecord(index < 100 ? index - 1 : index);
		if (record.aminoacid) {
			Chain chain = map.getChain(hydrogen);
			int number = 0;
			for (int i = 0; i < chain.getResidueCount(); i++) number = Math.max(number, chain.getResidue(i).getResidueId());
			for (int i = 0; i < fragmentMap.getAtomCount(); i++) {
				fragmentMap.getAtom(i).compound = record.code;
				fragmentMap.getAtom(i).chain_id = hydrogen.chain_id;
				fragmentMap.getAtom(i).residue_id = number + 1;
			}
		}

		deleteHydrogen(hydrogen, true);
		Bond join = new Bond(heavy, root);
		join.setOrderOnly(1.0f);
		map.addAtom(root, heavy, join, !record.aminoacid);
		addAtom(root, true);
		// the other atoms join through the fragment's own bonds, nearest first
		Vector added = new Vector();
		added.add(root);
		Vector joined = new Vector();
		for (int n = 0; n < added.size(); n++) {
			Atom a = (Atom)added.get(n);
			Vector own = fragmentMap.getBonds(a);
			for (int i = 0; i < own.size(); i++) {
				Bond b = (Bond)own.get(i);
				Atom other = b.getAtom(0) == a ? b.getAtom(1) : b.getAtom(0);
				if (other == fragmentHydrogen || joined.contains(b)) continue;
				joined.add(b);
				if (added.contains(other)) {
					map.addNewBond(b);
				} else {
					map.addAtom(other, a, b, !record.aminoacid);
					addAtom(other, true);
					added.add(other);
				}
			}
		}
		updateAppearance();
		return true;
	}

	/** up made perpendicular to lookAt; any perpendicular when up is zero or along lookAt. */
	private static double[] perpendicular(double[] lookAt, double[] up) {
		double ll = lookAt[0]*lookAt[0] + lookAt[1]*lookAt[1] + lookAt[2]*lookAt[2];
		double d = (lookAt[0]*up[0] + lookAt[1]*up[1] + lookAt[2]*up[2]) / ll;
		double[] u = {up[0] - d*lookAt[0], up[1] - d*lookAt[1], up[2] - d*lookAt[2]};
		if (u[0]*u[0] + u[1]*u[1] + u[2]*u[2] > 1e-8 * ll) return u;
		double[] axis = Math.abs(lookAt[0]) < Math.abs(lookAt[1]) ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
		return perpendicular(lookAt, axis);
	}

	/**
	 * Saves the structure of a picked component as a custom fragment: the picked hydrogens
	 * become its attachment points (their Mol2 ids: the place in the structure, from 1), the
	 * view's look-at and up vectors its orientation. The builder then shows it under Custom.
	 */
	public void saveCustomFragment(StructureComponent component, String name, StructureComponent[] attachments) {
		Structure structure = component.structure;
		StructureMap map = structure.getStructureMap();
		Vector ids = new Vector();
		for (int k = 0; k < attachments.length; k++) {
			for (int i = 0; attachments[k] != null && i < map.getAtomCount(); i++) {
				if (map.getAtom(i) == attachments[k]) ids.add(Integer.toString(i + 1));
			}
		}
		if (ids.size() == 0) {
			manager.displayErrorMessage("The attachment points must be hydrogens of the saved structure.");
			return;
		}
		FragmentRegistry.addCustomFragment(structure, name, ids, geometryViewer.getLookAt(), geometryViewer.getUpVector());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (manager.getBuilderPanel() != null) manager.getBuilderPanel().updatePanels();
			}
		});
	}

	/** The atom of a loaded structure whose pick label (getLabel) is the given text, or null. */
	public Object labelToObject(String label) {
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			for (int i = 0; i < map.getAtomCount(); i++) {
				if (getLabel(map.getAtom(i)).equals(label.trim())) return map.getAtom(i);
			}
		}
		return null;
	}
}
