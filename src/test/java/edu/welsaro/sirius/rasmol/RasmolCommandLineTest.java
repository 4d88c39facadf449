/*
 * Drives the application's command line end to end. start() writes a five-residue peptide and one
 * water to a temporary PDB file, starts the host and finds the text field named commandLine.
 * load() clears the manager's entries and loads that file again before every test. Each test types
 * lines through type() or typeError(), then reads the effect back from the first loaded
 * structure's StructureMap and StructureStyles, the geometry viewer or the structure document. The
 * static fields are set once in start() and shared by all tests, so each test relies on load() to
 * reset the loaded structure.
 */
package edu.welsaro.sirius.rasmol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.welsaro.host.AppletHost;
import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.viewables.StructureStyles;
import edu.welsaro.sirius.util.Manager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lines typed into the main window's command line, run by its RasmolReader.
 */
public class RasmolCommandLineTest {
	// five residues of chain A and a water
	static final String PDB = ""
		+ "ATOM      1  N   ALA A   1       1.550   0.000   0.000  1.00 20.00           N\n"
		+ "ATOM      2  CA  ALA A   1       2.031   1.080   0.850  1.00 20.00           C\n"
		+ "ATOM      3  C   ALA A   1       0.800   1.443   1.650  1.00 20.00           C\n"
		+ "ATOM      4  O   ALA A   1       1.007   1.611   2.850  1.00 20.00           O\n"
		+ "ATOM      5  CB  ALA A   1       2.703   1.893   0.200  1.00 20.00           C\n"
		+ "ATOM      6  N   GLY A   2      -0.269   1.526   1.500  1.00 20.00           N\n"
		+ "ATOM      7  CA  GLY A   2      -1.416   1.812   2.350  1.00 20.00           C\n"
		+ "ATOM      8  C   GLY A   2      -1.560   0.537   3.150  1.00 20.00           C\n"
		+ "ATOM      9  O   GLY A   2      -1.762   0.712   4.350  1.00 20.00           O\n"
		+ "ATOM     10  N   SER A   3      -1.457  -0.530   3.000  1.00 20.00           N\n"
		+ "ATOM     11  CA  SER A   3      -1.539  -1.709   3.850  1.00 20.00           C\n"
		+ "ATOM     12  C   SER A   3      -0.258  -1.630   4.650  1.00 20.00           C\n"
		+ "ATOM     13  O   SER A   3      -0.395  -1.858   5.850  1.00 20.00           O\n"
		+ "ATOM     14  CB  SER A   3      -1.893  -2.703   3.200  1.00 20.00           C\n"
		+ "ATOM     15  N   TRP A   4       0.775  -1.342   4.500  1.00 20.00           N\n"
		+ "ATOM     16  CA  TRP A   4       1.951  -1.219   5.350  1.00 20.00           C\n"
		+ "ATOM     17  C   TRP A   4       1.650   0.029   6.150  1.00 20.00           C\n"
		+ "ATOM     18  O   TRP A   4       1.899  -0.066   7.350  1.00 20.00           O\n"
		+ "ATOM     19  CB  TRP A   4       2.991  -1.395   4.700  1.00 20.00           C\n"
		+ "ATOM     20  N   LYS A   5       1.187   0.996   6.000  1.00 20.00           N\n"
		+ "ATOM     21  CA  LYS A   5       0.862   2.133   6.850  1.00 20.00           C\n"
		+ "ATOM     22  C   LYS A   5      -0.315   1.620   7.650  1.00 20.00           C\n"
		+ "ATOM     23  O   LYS A   5      -0.264   1.882   8.850  1.00 20.00           O\n"
		+ "ATOM     24  CB  LYS A   5       0.854   3.188   6.200  1.00 20.00           C\n"
		+ "HETATM   25  O   HOH A 101       6.000   0.000   3.000  1.00 20.00           O\n"
		+ "END\n"
;

	static AppletHost host;
	static Manager manager;
	/**
	 * Found by name in start(); it is null if the frame has no component named commandLine, and
	 * then every typed line fails.
	 */
	static JTextField commandLine;
	static File file;

	/**
	 * Depth-first search of the component tree. A child whose name matches is returned before its
	 * own children are searched, and null comes back when nothing in the tree matches.
	 */
	static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName())) return child;
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The load line is built from this absolute path; the last test shows that a path with a
		// space in it is refused.
		file = File.createTempFile("peptide", ".pdb");
		Files.write(file.toPath(), PDB.getBytes());
		host = AppletHost.start(new String[] {"servletHost=http://127.0.0.1:1/"});
		// The first applet the host reports is taken as the Manager, and the cast fails if it is
		// anything else.
		manager = (Manager) host.getApplets().nextElement();
		commandLine = (JTextField) find(manager.getApplicationFrame(), "commandLine");
	}

	@AfterClass
	public static void stop() {
		manager.getApplicationFrame().dispose();
		file.delete();
	}

	static void type(final String line) throws Exception {
		// invokeAndWait runs the line on the event thread and returns only after the action
		// listeners finish, so its effect can be checked as soon as type() returns. A line that
		// opens a modal error dialog would block here, so such lines go through typeError().
		SwingUtilities.invokeAndWait(() -> {
			commandLine.setText(line);
			commandLine.postActionEvent();
		});
	}

	/** Runs a line that fails and returns the message of the error dialog it opens. */
	static String typeError(final String line) throws Exception {
		// invokeLater, not invokeAndWait, because the modal dialog holds the event thread inside
		// the action listener. This thread has to stay free to find the dialog and close it.
		SwingUtilities.invokeLater(() -> {
			commandLine.setText(line);
			commandLine.postActionEvent();
		});
		// Polls every 50 ms for at most 100 rounds, about 5 s. A line that succeeds returns null
		// only after the full wait, which is how the tests check that no dialog appeared.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the first component of the dialog's content pane as the JOptionPane.
					// Disposing the dialog lets the blocked event thread go on.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					w.dispose();
					return String.valueOf(pane.getMessage());
				}
			}
		}
		return null;
	}

	static StructureMap map() {
		// Index 0 is the peptide, because load() clears the entries before each test loads the
		// file again.
		return ((Structure) manager.getStructureViewer().getLoadedStructures().get(0)).getStructureMap();
	}

	/** Residues with a selected atom, e.g. "ALA1 GLY2". */
	static String selected() {
		StructureMap map = map();
		StructureStyles styles = map.getStructureStyles();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < map.getResidueCount(); i++) {
			for (int j = 0; j < map.getResidue(i).getAtomCount(); j++) {
				if (styles.isSelected(map.getResidue(i).getAtom(j))) {
					out.append(" ").append(map.getResidue(i).getCompoundCode()).append(map.getResidue(i).getResidueId());
					// Stops at the first selected atom, so each residue is listed once however
					// many of its atoms are selected. trim drops the leading space, and no
					// selection gives "".
					break;
				}
			}
		}
		return out.toString().trim();
	}

	@Before
	public void load() throws Exception {
		// Runs on the event thread like the typed lines, so each test starts from a single freshly
		// loaded copy of the file.
		SwingUtilities.invokeAndWait(() -> manager.clearEntries(false));
		type("load " + file.getAbsolutePath());
	}

	@Test
	public void linesSelectColourHideTurnAndClear() throws Exception {
		type("select protein");
		assertEquals("ALA1 GLY2 SER3 TRP4 LYS5", selected());
		// Fetched once: the map keeps its StructureStyles, so this stays valid for every line
		// until zap removes the structure.
		StructureStyles styles = map().getStructureStyles();
		Atom first = map().getAtom(0);
		// Atom 25, the water oxygen, is last because the map keeps the file's atom order. It lies
		// outside the protein selection, so it shows which lines touch only selected atoms.
		Atom water = map().getAtom(map().getAtomCount() - 1);

		type("color red");
		assertEquals(Color.red, styles.getAtomColor(first));
		assertFalse(Color.red.equals(styles.getAtomColor(water)));
		// Goes through typeError so the test also asserts that the bracketed colour opens no
		// dialog; [0, 0, 255] must then equal Color.blue.
		assertEquals(null, typeError("color [0, 0, 255]"));
		assertEquals(Color.blue, styles.getAtomColor(first));

		type("wireframe off");
		// Only the selected protein atoms are hidden; the water, never selected, stays visible.
		assertFalse(styles.isVisible(first));
		assertTrue(styles.isVisible(water));

		type("background white");
		assertEquals(Color.white, manager.getStructureViewer().getGeometryViewer().getBackgroundColor());

		type("rotate y 90");
		double[] look = manager.getStructureViewer().getGeometryViewer().getLookAt();
		// After a 90 degree turn about y, the look direction must have x equal to -1 and z equal
		// to 0, within 1e-9.
		assertEquals(-1.0, look[0], 1e-9);
		assertEquals(0.0, look[2], 1e-9);

		type("zap");
		// Leaves no entries and no loaded structures; the next test's load() brings the file back.
		assertEquals(0, manager.getStructureDocument().getEntryCount());
		assertTrue(manager.getStructureViewer().getLoadedStructures().isEmpty());
	}

	@Test
	public void expressionsWithOperatorsGroupsRangesAndSets() throws Exception {
		type("select (ala or gly) and (gly or ser)");
		// Only GLY is in both groups, so the parentheses must be evaluated before the and.
		assertEquals("GLY2", selected());
		type("select not (protein)");
		assertEquals("HOH101", selected());
		assertEquals(null, typeError("select ((ala or gly) and not gly) or lys"));
		assertEquals("ALA1 LYS5", selected());
		type("select protein and not gly");
		assertEquals("ALA1 SER3 TRP4 LYS5", selected());
		type("select 2-4");
		assertEquals("GLY2 SER3 TRP4", selected());
		type("select ser3");
		assertEquals("SER3", selected());
		// Residue 3 is SER, so a name with a number matches only when both agree, and the
		// selection comes out empty.
		type("select gly3");
		assertEquals("", selected());
		// Residue 3 of chain A, atom CA: exactly one atom.
		type("select 3A.CA");
		assertEquals(1, map().getStructureStyles().getSelection().size());
		type("define pair ala, lys");
		type("select pair");
		// addselect adds the water to the pair selection instead of replacing it.
		type("addselect water");
		assertEquals("ALA1 LYS5 HOH101", selected());
		type("select small");
		// small gives ALA, GLY and SER here; acyclic, below, leaves out only TRP, the one residue
		// of the five with a ring.
		assertEquals("ALA1 GLY2 SER3", selected());
		type("select acyclic");
		assertEquals("ALA1 GLY2 SER3 LYS5", selected());
	}

	@Test
	public void badLinesShowTheirError() throws Exception {
		// Each failing line must open a dialog whose message is exactly this text. The load line
		// with a space in its path is split into too many arguments.
		assertEquals("Invalid value for structure rotation: abc", typeError("rotate y abc"));
		assertEquals("color nosuch: unable to read", typeError("color nosuch"));
		assertEquals("spacefill on: Incorrect size syntax", typeError("spacefill on"));
		assertEquals("load pdb /tmp/my folder/x.pdb: too many arguments. Use load [format] file, with no spaces in the file name.",
			typeError("load pdb /tmp/my folder/x.pdb"));
	}
}
