// Stand-in for the structure toolkit: how one structure is shown (selection, colours, visibility, rendering style, ribbons).
package edu.welsaro.mbt.viewables;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Chain;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.sirius.rasmol.ColorManager;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The styles of the atoms and residues of one StructureMap. The selection holds Atoms and whole
 * Residues as keys. The two trailing flags of the setters (redraw now, tell listeners) have no
 * work here: the view redraws itself on updateView.
 */
public class StructureStyles {
	private static final Object value = Boolean.TRUE;

	private final StructureMap map;
	private final Hashtable selection = new Hashtable();
	private final Hashtable atomColors = new Hashtable();
	private final Hashtable ribbonColors = new Hashtable();
	private final Hashtable hidden = new Hashtable();
	private final Hashtable renderingStyles = new Hashtable();
	// Residue -> float[] {width, smooth (1) or not (0)}
	private final Hashtable ribbons = new Hashtable();

	public StructureStyles(StructureMap map) {
		this.map = map;
	}

	// --- selection ---

	public Hashtable getSelection() {
		return selection;
	}

	public boolean isSelected(Atom atom) {
		return selection.containsKey(atom);
	}

	public boolean isSelected(Residue residue) {
		return selection.containsKey(residue);
	}

	/** Selecting an atom leaves its residue to updateChain; deselecting it deselects the residue. */
	public void setSelected(Atom atom, boolean selected, boolean redraw, boolean notify) {
		if (selected) {
			selection.put(atom, value);
		} else {
			selection.remove(atom);
			if (atom.residue != null) selection.remove(atom.residue);
		}
	}

	/** A residue is selected or deselected together with all its atoms. */
	public void setSelected(Residue residue, boolean selected, boolean redraw, boolean notify) {
		for (int i = 0; i < residue.getAtomCount(); i++) {
			if (selected) selection.put(residue.getAtom(i), value);
			else selection.remove(residue.getAtom(i));
		}
		if (selected) selection.put(residue, value);
		else selection.remove(residue);
	}

	/** Marks as selected each residue of the chain whose atoms are all selected, and only those. */
	public void updateChain(Chain chain, boolean redraw) {
		for (int i = 0; i < chain.getResidueCount(); i++) {
			Residue r = chain.getResidue(i);
			boolean all = r.getAtomCount() > 0;
			for (int j = 0; j < r.getAtomCount() && all; j++) {
				all = selection.containsKey(r.getAtom(j));
			}
			if (all) selection.put(r, value);
			else selection.remove(r);
		}
	}

	/** 0 when nothing is selected, 2 when every atom is, 1 otherwise. */
	public int getSelectionFlag() {
		if (selection.size() == 0) return 0;
		int atoms = 0;
		for (Enumeration e = selection.keys(); e.hasMoreElements(); ) {
			if (e.nextElement() instanceof Atom) atoms++;
		}
		return atoms == map.getAtomCount() ? 2 : 1;
	}

	public void selectAll() {
		for (int i = 0; i < map.getResidueCount(); i++) {
			setSelected(map.getResidue(i), true, false, false);
		}
		for (int i = 0; i < map.getAtomCount(); i++) {
			selection.put(map.getAtom(i), value);
		}
	}

	public void selectNone(boolean redraw, boolean notify) {
		selection.clear();
	}

	// --- colours ---

	public void setAtomColor(Atom atom, AtomColor color, boolean redraw, boolean notify) {
		atomColors.put(atom, color.getColor());
	}

	/** Colours every atom of the residue. */
	public void setResidueColor(Residue residue, ResidueColor color, boolean redraw, boolean notify) {
		for (int i = 0; i < residue.getAtomCount(); i++) {
			atomColors.put(residue.getAtom(i), color.getColor());
		}
	}

	/** A null colour gives the residue's ribbon back its default colour. */
	public void setRibbonColor(Residue residue, ResidueColor color, boolean redraw, boolean notify) {
		setRibbonColor(residue, color == null ? null : color.getColor());
	}

	public void setRibbonColor(Residue residue, RibbonColor color, boolean redraw, boolean notify) {
		setRibbonColor(residue, color == null ? null : color.getColor());
	}

	private void setRibbonColor(Residue residue, Color color) {
		if (color == null) ribbonColors.remove(residue);
		else ribbonColors.put(residue, color);
	}

	/** Colours every atom; ribbons keep their colours. */
	public void setStructureColor(ResidueColor residueColor, AtomColor atomColor) {
		for (int i = 0; i < map.getAtomCount(); i++) {
			atomColors.put(map.getAtom(i), atomColor.getColor());
		}
	}

	/** The atom's colour; by default its element's CPK colour. */
	public Color getAtomColor(Atom atom) {
		Color color = (Color)atomColors.get(atom);
		return color != null ? color : ColorManager.getColorScheme("CPK").getColor(atom.element);
	}

	/** The colour of the residue's ribbon; by default the colour of its secondary structure. */
	public Color getRibbonColor(Residue residue) {
		Color color = (Color)ribbonColors.get(residue);
		return color != null ? color : ColorManager.getColorScheme("STRUCTURE").getColor(residue.getConformationType());
	}

	// --- visibility and rendering style ---

	public void hideAll(boolean redraw) {
		for (int i = 0; i < map.getAtomCount(); i++) {
			hidden.put(map.getAtom(i), value);
		}
	}

	public void showAll(boolean redraw) {
		hidden.clear();
	}

	public void setVisible(Atom atom, boolean visible) {
		if (visible) hidden.remove(atom);
		else hidden.put(atom, value);
	}

	public boolean isVisible(Atom atom) {
		return !hidden.containsKey(atom);
	}

	/**
	 * Gives the atoms (and the atoms of the residues) of the enumeration a style: 0 lines,
	 * 1 stick, 2 ball and stick, 3 spacefill. Quality (0 normal, 1 best) has no effect on the
	 * flat drawing.
	 */
	public void setRenderingStyle(Enumeration components, short style, short quality, boolean redraw, boolean notify) {
		while (components.hasMoreElements()) {
			Object c = components.nextElement();
			if (c instanceof Atom) {
				renderingStyles.put(c, Short.valueOf(style));
			} else if (c instanceof Residue) {
				Residue r = (Residue)c;
				for (int i = 0; i < r.getAtomCount(); i++) {
					renderingStyles.put(r.getAtom(i), Short.valueOf(style));
				}
			}
		}
	}

	public short getRenderingStyle(Atom atom) {
		Short style = (Short)renderingStyles.get(atom);
		return style == null ? 0 : style.shortValue();
	}

	// --- ribbons ---

	/** Shows a ribbon of that width (in Angstrom) through the residue's alpha atom. */
	public void setRibbon(Residue residue, float width, boolean smooth) {
		ribbons.put(residue, new float[] {width, smooth ? 1 : 0});
	}

	public void removeRibbon(Residue residue) {
		ribbons.remove(residue);
	}

	/** {width, 1 if smooth else 0}, or null when the residue has no ribbon. */
	public float[] getRibbon(Residue residue) {
		return (float[])ribbons.get(residue);
	}
}
