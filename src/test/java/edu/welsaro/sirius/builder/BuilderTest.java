/*
 * Exercises the molecule builder: the fragment dictionary, the palette buttons, attaching a
 * fragment at a hydrogen, adding hydrogens to bare mol2 input, starting structures in the full
 * application, and saving and deleting custom fragments. Most tests put a fragment, loaded by its
 * dictionary number through EntryFactory, into a StructureViewer over a new Manager, edit it there
 * and check atom counts, bonds and coordinates in its StructureMap. The tests share two pieces of
 * state: the temporary home directory, where custom fragments are written, and the static
 * FragmentRegistry. Tests that change the registry reset it themselves, clearing the active
 * fragment or deleting fragment 101. Two tests start an AppletHost and dispose its frame when they
 * finish.
 */
package edu.welsaro.sirius.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.welsaro.host.AppletHost;
import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.util.Algebra;
import edu.welsaro.sirius.io.EntryFactory;
import edu.welsaro.sirius.io.FragmentEntry;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.util.StructureMath;
import edu.welsaro.sirius.viewers.StructureViewer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuilderTest {
	/**
	 * Temporary directory that becomes user.home before any test runs, so custom fragment files
	 * are written inside it; customFragmentIsSavedReadBackAndDeleted looks for
	 * .sirius/custom_fragments.dic under it.
	 */
	private static File home;

	@BeforeClass
	public static void temporaryHome() throws Exception {
		home = Files.createTempDirectory("builder-home").toFile();
		System.setProperty("user.home", home.getPath());
	}

	private static StructureViewer viewer() {
		// A viewer over a plain new Manager rather than an AppletHost; the geometry tests add
		// structures to it and edit them directly.
		return new StructureViewer(new Manager());
	}

	private static Structure fragment(String id) {
		// Loads the dictionary fragment with the given number, for example "2" for the ethane used
		// below. A number with no record makes loadFragment return null, as the deletion test
		// shows, and this call then throws a NullPointerException.
		return EntryFactory.loadFragment(id).getStructure();
	}

	private static Atom firstHydrogen(StructureMap map) {
		for (int i = 0; i < map.getAtomCount(); i++) {
			// element holds the atomic number, so 1 picks hydrogens; the first in map order is
			// returned, or null if there is none.
			if (map.getAtom(i).element == 1) return map.getAtom(i);
		}
		return null;
	}

	/**
	 * Counts the atoms with the given atomic number, for example 6 for carbon or 1 for hydrogen.
	 */
	private static int count(StructureMap map, int element) {
		int n = 0;
		for (int i = 0; i < map.getAtomCount(); i++) {
			if (map.getAtom(i).element == element) n++;
		}
		return n;
	}

	@Test
	public void dictionaryHolds40RecordsThe20AminoAcidsLast() {
		// The dictionary must hold exactly 40 records numbered "1" to "40" in order. Indices 0 to
		// 19 are general fragments; indices 20 to 39 are amino acids with a three-letter code, so
		// index 20 is record "21", the alanine used below.
		Vector records = FragmentUtil.readFragments();
		assertEquals(40, records.size());
		for (int i = 0; i < 40; i++) {
			FragmentRecord r = (FragmentRecord) records.get(i);
			assertEquals(Integer.toString(i + 1), r.number);
			assertEquals(i >= 20, r.aminoacid);
			assertEquals(i >= 20, r.code != null && r.code.length() == 3);
			assertFalse(r.attachments.isEmpty());
			// every attachment is a hydrogen of the record's structure with one bond
			StructureMap map = fragment(r.number).getStructureMap();
			for (int k = 0; k < r.attachments.size(); k++) {
				Atom h = null;
				for (int a = 0; a < map.getAtomCount(); a++) {
					// Attachments are atom numbers kept as strings, so each one is compared with
					// the atom's number turned into a string. If nothing matches, h stays null and
					// the next assertion throws.
					if (Integer.toString(map.getAtom(a).number).equals(r.attachments.get(k))) h = map.getAtom(a);
				}
				// The record name is the failure message, so a bad attachment shows which fragment
				// it came from.
				assertEquals(r.name, 1, h.element);
				assertEquals(1, map.getBonds(h).size());
			}
		}
		// the bond buttons follow the 40 records
		assertEquals("41", ((FragmentRecord) FragmentRegistry.getFragmentRecords().get(40)).number);
	}

	@Test
	public void paletteClickChoosesTheFragmentAndReleasesTheOthers() throws Exception {
		// invokeAndWait runs the Swing work on the event thread. A failed assertion inside it
		// reaches the test wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			BuilderPanel panel = new BuilderPanel(null);
			// The panel's first child is the tab pane. Tab 0 holds general fragments and tab 1
			// amino acids, so "8" is looked for in the first tab and "21" in the second.
			JTabbedPane tabs = (JTabbedPane) panel.getComponent(0);
			assertEquals("General", tabs.getTitleAt(0));
			assertEquals("Protein", tabs.getTitleAt(1));
			FragmentButton phenyl = button((java.awt.Container) tabs.getComponentAt(0), "8");
			FragmentButton alanine = button((java.awt.Container) tabs.getComponentAt(1), "21");
			// A click stores the button's number in the static activeFragment. The second click
			// must replace that number and leave only the newer button selected, as in a radio
			// group.
			phenyl.doClick();
			assertEquals("8", FragmentRegistry.activeFragment);
			alanine.doClick();
			assertEquals("21", FragmentRegistry.activeFragment);
			assertFalse(phenyl.isSelected());
			assertTrue(alanine.isSelected());
			// Clears the static choice so that tests run later in the same JVM do not start with a
			// fragment active.
			FragmentRegistry.activeFragment = null;
		});
	}

	/**
	 * Depth-first search through nested containers; it returns the first FragmentButton with the
	 * given number, or null if there is none.
	 */
	private static FragmentButton button(java.awt.Container c, String number) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof FragmentButton && ((FragmentButton) child).number.equals(number)) return (FragmentButton) child;
			if (child instanceof java.awt.Container) {
				FragmentButton b = button((java.awt.Container) child, number);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void methylAttachedAtAHydrogenOfEthaneGivesPropane() {
		// Ethane has 8 atoms. After the attach the map must hold 11 atoms and 3 carbons, propane's
		// counts: the picked hydrogen is gone and a CH3 group is in its place.
		StructureViewer viewer = viewer();
		Structure ethane = fragment("2");
		viewer.addStructure(ethane, "ethane");
		StructureMap map = ethane.getStructureMap();
		Atom h = firstHydrogen(map);
		// The carbon the picked hydrogen is bonded to. After the attach it must still have 4
		// neighbours, one of them the new methyl carbon.
		Atom carbon = (Atom) map.getAtoms(h).get(0);

		assertTrue(viewer.attachFragment(h, "1"));

		assertEquals(11, map.getAtomCount());
		assertEquals(3, count(map, 6));
		Vector neighbours = map.getAtoms(carbon);
		assertEquals(4, neighbours.size());
		Atom methyl = null;
		for (int i = 0; i < neighbours.size(); i++) {
			Atom a = (Atom) neighbours.get(i);
			// A CH3 carbon is recognised as a carbon neighbour with four neighbours, exactly three
			// of them hydrogens.
			if (a.element == 6 && map.getAtoms(a).size() == 4 && count3H(map, a)) methyl = a;
		}
		assertNotNull(methyl);
		// The new carbon–carbon distance must be 1.52 within 0.01.
		assertEquals(1.52, Algebra.distance(carbon.coordinate, methyl.coordinate), 0.01);
		// the methyl hydrogens point away: every pair of atoms stays apart
		for (int i = 0; i < map.getAtomCount(); i++) {
			for (int j = i + 1; j < map.getAtomCount(); j++) {
				assertTrue(Algebra.distance(map.getAtom(i).coordinate, map.getAtom(j).coordinate) > 0.9);
			}
		}
	}

	/**
	 * True only when exactly three neighbours of c are hydrogens.
	 */
	private static boolean count3H(StructureMap map, Atom c) {
		int n = 0;
		for (int i = 0; i < map.getAtoms(c).size(); i++) {
			if (((Atom) map.getAtoms(c).get(i)).element == 1) n++;
		}
		return n == 3;
	}

	/** A bare molecule of three atoms (its ATOM lines and BOND section), shown, with hydrogens added. */
	private StructureMap withHydrogens(String atomsAndBonds) {
		// The counts line declares 3 atoms and 2 bonds. Callers supply the ATOM lines and the BOND
		// section, whose bond lines refer to atoms by the numbers in the ATOM lines.
		String mol2 = "@<TRIPOS>MOLECULE\nbare\n 3 2 1 0 0\nSMALL\nNO_CHARGES\n\n@<TRIPOS>ATOM\n" + atomsAndBonds;
		Structure bare = ((StructureEntry) IOHandler.loadMol2FromString(mol2)).getStructure();
		StructureViewer viewer = viewer();
		viewer.addStructure(bare, "bare");
		// Hydrogens are added in place, so the map returned next belongs to the same structure,
		// now filled.
		StructureMath.checkHydrogens(bare, viewer, 7.0f);
		return bare.getStructureMap();
	}

	@Test
	public void checkHydrogensFillsABareCarbonChainWithNewNumbers() {
		// Carbons numbered 1, 2 and 5 leave a gap in the numbering. Three C.3 carbons in a chain
		// need 3 + 2 + 3 = 8 hydrogens, each carbon must end with 4 bonds, and every atom number,
		// new ones included, must be distinct.
		StructureMap map = withHydrogens("      1 C1    0.0000  0.0000  0.0000 C.3  1 UNL1  0.0\n"
				+ "      2 C2    1.5200  0.0000  0.0000 C.3  1 UNL1  0.0\n"
				+ "      5 C3    2.0300  1.4300  0.0000 C.3  1 UNL1  0.0\n"
				+ "@<TRIPOS>BOND\n     1     1     2 1\n     2     2     5 1\n");
		assertEquals(8, count(map, 1));
		HashSet numbers = new HashSet();
		for (int i = 0; i < map.getAtomCount(); i++) {
			assertTrue(numbers.add(map.getAtom(i).number));
			if (map.getAtom(i).element == 6) assertEquals(4, map.getBonds(map.getAtom(i)).size());
		}
	}

	@Test
	public void methylHydrogensOfANitrileAreSpreadApart() {
		// A C.3 carbon is singly bonded to a C.1 carbon, which has a bond of order 3 to nitrogen.
		// Exactly 3 hydrogens may be added, and any two of them must be more than 1.5 apart.
		StructureMap map = withHydrogens("      1 C1    0.0000  0.0000  0.0000 C.3  1 UNL1  0.0\n"
				+ "      2 C2    1.4600  0.0000  0.0000 C.1  1 UNL1  0.0\n"
				+ "      3 N1    2.6200  0.0000  0.0000 N.1  1 UNL1  0.0\n"
				+ "@<TRIPOS>BOND\n     1     1     2 1\n     2     2     3 3\n");
		assertEquals(3, count(map, 1));
		for (int i = 0; i < map.getAtomCount(); i++) {
			for (int j = i + 1; j < map.getAtomCount(); j++) {
				if (map.getAtom(i).element == 1 && map.getAtom(j).element == 1) {
					assertTrue(Algebra.distance(map.getAtom(i).coordinate, map.getAtom(j).coordinate) > 1.5);
				}
			}
		}
	}

	@Test
	public void glycineAttachedToAlanineFormsItsOwnResidue() {
		StructureViewer viewer = viewer();
		Structure alanine = fragment("21");
		viewer.addStructure(alanine, "alanine");
		StructureMap map = alanine.getStructureMap();
		Atom h = null;
		for (int i = 0; i < map.getAtomCount(); i++) {
			// The atom named H is picked. If several atoms have that name, the last one in map
			// order wins.
			if ("H".equals(map.getAtom(i).name)) h = map.getAtom(i);
		}

		// Attaching glycine ("28") there must add a second residue, GLY with id 2 and 8 atoms,
		// classified as an amino acid and in the same single chain as ALA 1.
		assertTrue(viewer.attachFragment(h, "28"));

		assertEquals(2, map.getResidueCount());
		assertEquals("ALA", map.getResidue(0).getCompoundCode());
		assertEquals(1, map.getResidue(0).getResidueId());
		assertEquals("GLY", map.getResidue(1).getCompoundCode());
		assertEquals(2, map.getResidue(1).getResidueId());
		assertEquals(8, map.getResidue(1).getAtomCount());
		assertEquals("Amino Acid", map.getResidue(1).getClassification());
		assertEquals(1, map.getChainCount());
	}

	@Test
	public void fragmentStartsAStructureAndABondTakesADoubleOrder() throws Exception {
		// Starts the whole application through AppletHost, whose first applet is the Manager. The
		// servlet host is set to port 1 on the loopback address.
		AppletHost host = AppletHost.start(new String[] {"servletHost=http://127.0.0.1:1/"});
		Manager manager = (Manager) host.getApplets().nextElement();
		StructureViewer viewer = manager.getStructureViewer();
		SwingUtilities.invokeAndWait(() -> {
			// On the event thread, fragment "2" must become one loaded structure and one entry of
			// the structure document.
			FragmentEntry entry = viewer.startStructure("2");
			assertEquals(1, viewer.getLoadedStructures().size());
			assertEquals(1, manager.getStructureDocument().getEntryCount());
			StructureMap map = entry.getStructure().getStructureMap();
			Bond cc = null;
			for (int i = 0; i < map.getAtomCount(); i++) {
				Vector bonds = map.getBonds(map.getAtom(i));
				for (int j = 0; j < bonds.size(); j++) {
					Bond b = (Bond) bonds.get(j);
					if (b.getAtom(0).element == 6 && b.getAtom(1).element == 6) cc = b;
				}
			}
			// Gives the last carbon–carbon bond found order 2. The assertions then require 6 atoms
			// with 4 hydrogens, so two hydrogens must go to keep each carbon at four bonds.
			viewer.setBondOrder(cc, 2.0f);
			assertEquals(2.0f, cc.order, 0);
			assertEquals(6, map.getAtomCount());
			assertEquals(4, count(map, 1));
		});
		JFrame frame = manager.getApplicationFrame();
		// Disposes the application window so that it does not outlive the test.
		frame.dispose();
	}

	@Test
	public void saveDialogSavesThePickedObjectNotItsLastAttachment() throws Exception {
		AppletHost host = AppletHost.start(new String[] {"servletHost=http://127.0.0.1:1/"});
		Manager manager = (Manager) host.getApplets().nextElement();
		StructureViewer viewer = manager.getStructureViewer();
		SwingUtilities.invokeAndWait(() -> {
			StructureMap ethane = viewer.startStructure("2").getStructure().getStructureMap();
			StructureMap methyl = viewer.startStructure("1").getStructure().getStructureMap();
			// Opens the dialog for saving a custom fragment while ethane and methyl are both
			// loaded; the picks that follow go to that dialog.
			manager.saveCustomFragment();
			// the object is picked in ethane, then a hydrogen of each structure
			viewer.atomPicked(ethane.getAtom(0));
			viewer.atomPicked(firstHydrogen(ethane));
			viewer.atomPicked(firstHydrogen(methyl));
			for (java.awt.Component c : ((SaveFragmentDialog) manager.getDisplayDialog()).getContentPane().getComponents()) {
				if (c instanceof javax.swing.JButton && "OK".equals(((javax.swing.JButton) c).getText())) ((javax.swing.JButton) c).doClick();
			}
		});
		// The save is not assumed to be finished when the click returns. The loop waits up to 100
		// × 100 ms, about 10 s, for custom records to appear.
		for (int tries = 0; tries < 100 && FragmentRegistry.getCustomFragmentRecords() == null; tries++) Thread.sleep(100);

		try {
			// 101 is the number the first custom fragment receives. Its 8 atoms are ethane's, the
			// object picked first, not methyl's, although the last hydrogen picked belongs to
			// methyl.
			assertEquals(8, EntryFactory.loadFragment("101").getStructure().getStructureMap().getAtomCount());
		} finally {
			// Runs even when the assertion fails, so the custom fragment file and the frame do not
			// leak into later tests.
			FragmentRegistry.deleteCustomFragment("101");
			manager.getApplicationFrame().dispose();
		}
	}

	@Test
	public void customFragmentIsSavedReadBackAndDeleted() {
		StructureViewer viewer = viewer();
		Structure ethane = fragment("2");
		viewer.addStructure(ethane, "ethane");
		StructureMap map = ethane.getStructureMap();
		Atom h1 = map.getAtom(2);
		Atom h2 = map.getAtom(7);
		int before = FragmentRegistry.getFragmentPanels().size();

		// Saving must write custom_fragments.dic under the temporary home and store record 101
		// named Twin. It must also add one palette panel named Custom after the existing ones.
		// Unused attachment slots are passed as null.
		viewer.saveCustomFragment(h2, "Twin", new StructureComponent[] {h1, h2, null, null, null});

		File file = new File(home, ".sirius/custom_fragments.dic");
		assertTrue(file.exists());
		FragmentRecord r = FragmentRegistry.getFragmentRecord(101);
		assertEquals("Twin", r.name);
		assertEquals("3", r.attachmentAtom);
		assertEquals("8", r.getAttachments().get(1));
		assertEquals(8, EntryFactory.loadFragment("101").getStructure().getStructureMap().getAtomCount());
		assertEquals(before + 1, FragmentRegistry.getFragmentPanels().size());
		assertEquals("Custom", ((FragmentGroupPanel) FragmentRegistry.getFragmentPanels().get(before)).getFragmentGroupName());

		// Deleting the only custom fragment must remove the file, set the custom records to null,
		// make fragment 101 unloadable and drop the Custom panel again.
		FragmentRegistry.deleteCustomFragment("101");

		assertFalse(file.exists());
		assertNull(FragmentRegistry.getCustomFragmentRecords());
		assertNull(EntryFactory.loadFragment("101"));
		assertEquals(before, FragmentRegistry.getFragmentPanels().size());
	}
}
