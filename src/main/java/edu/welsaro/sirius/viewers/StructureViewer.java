package edu.welsaro.sirius.viewers;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Chain;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.viewables.StructureStyles;
import edu.welsaro.mbt.viewables.StylesPreferences;
import edu.welsaro.mbt.viewers.GeometryViewer;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.util.Manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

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
		// Left to the builder: with no dialog open and a fragment chosen, a pick on a hydrogen attaches it.
	}
}
