package edu.welsaro.sirius.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.welsaro.host.AppletHost;
import edu.welsaro.mbt.viewers.GeometryViewer;
import edu.welsaro.sirius.dialogs.DataWBListerDialog;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;

import org.ellebex.web.actions.WBServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The workbench jobs through the Workbench menu and its dialogs, against the server stand-in.
 */
public class WorkbenchTest {
	/**
	 * A glycine and part of an alanine; the header's 1TST becomes the entry's name.
	 */
	static final String PDB =
		"HEADER    TEST PEPTIDE                            01-JAN-00   1TST              \n" +
		"ATOM      1  N   GLY A   1      -1.195   0.248   0.000  1.00  0.00           N\n" +
		"ATOM      2  CA  GLY A   1       0.000   1.071   0.000  1.00  0.00           C\n" +
		"ATOM      3  C   GLY A   1       1.263   0.233   0.000  1.00  0.00           C\n" +
		"ATOM      4  O   GLY A   1       1.223  -0.996   0.000  1.00  0.00           O\n" +
		"ATOM      5  N   ALA A   2       2.420   0.890   0.000  1.00  0.00           N\n" +
		"ATOM      6  CA  ALA A   2       3.700   0.200   0.000  1.00  0.00           C\n" +
		"ATOM      7  CB  ALA A   2       3.700  -0.800   1.200  1.00  0.00           C\n" +
		"END\n";
	/**
	 * Two gapped sequences of equal length.
	 */
	static final String ALIGNMENT = ">seqA\nMKV-LAG--W\n>seqB\nMKVQLAGE-W\n";

	/**
	 * Keeps the local workbench server, its data folder, the applet host, the Manager and a
	 * message list for the tests to share.
	 */
	HttpServer server;
	File data;
	AppletHost host;
	Manager m;
	List<String> messages = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		data = Files.createTempDirectory("wb").toFile();
		// Starts the workbench server on port 0, which picks a free port, with the data folder and
		// the demo account.
		server = WBServer.start(0, data, "demo", "demo");
		startHost("demo");
	}

	void startHost(String password) throws Exception {
		// A second host replaces the first, so the old Manager's frame is disposed first.
		if (host != null) m.getApplicationFrame().dispose();
		host = AppletHost.start(new String[] {"username=demo", "password=" + password,
				"servletHost=http://127.0.0.1:" + server.getAddress().getPort() + "/"});
		m = (Manager)host.getApplets().nextElement();
	}

	@After
	public void stop() throws Exception {
		// Windows are disposed on the event thread before the server stops.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
		server.stop(0);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 seconds; the condition is checked once more
		// for the assertion.
		for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
		assertTrue("timed out", condition.call());
	}

	/**
	 * Collects every match at any depth into out, in depth-first order.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> out) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) out.add(type.cast(child));
			if (child instanceof Container) find((Container)child, type, out);
		}
		return out;
	}

	static <T extends Component> T first(Container c, Class<T> type) {
		// Throws if no component of the type exists.
		return find(c, type, new ArrayList<T>()).get(0);
	}

	/**
	 * Clicks the first button with the given label. The click is queued, so a modal dialog it
	 * opens does not block the caller; AssertionError if no button matches.
	 */
	static void click(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			// When several windows match, the last one in the list is kept.
			for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isVisible()) found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Waits for a message or question dialog, notes its text and answers it. */
	String answer(int option) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && !find(w, JOptionPane.class, new ArrayList<JOptionPane>()).isEmpty())
					pane[0] = first(w, JOptionPane.class);
			return pane[0] != null;
		});
		// The message is read before answering, as setValue closes the dialog.
		String text = String.valueOf(pane[0].getMessage());
		// a dialog shown from a loader's thread starts waiting only after it is visible; an answer
		// before that would leave its thread waiting for good
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(Integer.valueOf(option)));
		return text;
	}

	Entry add(Entry e) throws Exception {
		SwingUtilities.invokeAndWait(() -> m.addEntry(e, true));
		return e;
	}

	/** Workbench > Save to account...: a loaded entry (or the view, entry null) under a name. */
	void save(String entry, String name, String folder) throws Exception {
		// The item count before saving lets a new item be awaited.
		int before = items().size();
		SwingUtilities.invokeAndWait(m::saveToAccount);
		WBSaveDialog d = window(WBSaveDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first combo chooses the entry and the third the folder.
			List<JComboBox> combos = find(d.getContentPane(), JComboBox.class, new ArrayList<JComboBox>());
			// This click is queued, so it runs after the rest of this block.
			if (entry == null) click(d, "Save current structure view");
			else combos.get(0).setSelectedItem(entry);
			first(d.getContentPane(), JTextField.class).setText(name);
			combos.get(2).setSelectedItem(folder);
		});
		click(d, "Save");
		// An entry that already has a workbench id is updated in place, so the count does not
		// change and the test just waits.
		if (entry == null || m.getWBManager().getWorkbenchId(m.getStructureDocument().getEntryByName(entry)) == null)
			waitFor(() -> items().size() == before + 1);
		else Thread.sleep(500);
	}

	/** The server's items: {id, label, format, type, folder}. */
	static List<String[]> items() {
		// A fresh WBManager with the demo account reads the server's list; each value is a Vector
		// of String[] items.
		HashMap list = new WBManager(new Manager(), null, "demo", "demo").getWBList();
		List<String[]> out = new ArrayList<String[]>();
		for (Object v : list.values()) for (Object item : (Vector)v) out.add((String[])item);
		return out;
	}

	/** Workbench > Open from account...; selects the tree row of the given text. */
	WBListDialog openAndSelect(String row) throws Exception {
		SwingUtilities.invokeAndWait(m::openFromAccount);
		WBListDialog d = window(WBListDialog.class);
		select(d, row);
		return d;
	}

	static void select(WBListDialog d, String row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = first(d.getContentPane(), JTree.class);
			// Expanding adds rows, and getRowCount is read each pass, so nested folders open too.
			for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount(); i++) {
				TreePath p = tree.getPathForRow(i);
				// The last matching row wins, and the assertion fails if none matched.
				if (row.equals(((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject().toString()))
					tree.setSelectionPath(p);
			}
			assertNotNull(row, tree.getSelectionPath());
		});
	}

	@Test
	public void listShowsFoldersAndItems() throws Exception {
		add(IOHandler.loadPDBFromString(PDB, -1));
		save("1TST", "peptide", "Structures");
		WBListDialog d = openAndSelect("Structure: peptide");
		JTree tree = first(d.getContentPane(), JTree.class);
		assertEquals("Data Folders", tree.getModel().getRoot().toString());
		// The root holds three folders.
		assertEquals(3, tree.getModel().getChildCount(tree.getModel().getRoot()));
		assertEquals("[Data Folders, Structures, Structure: peptide]", tree.getSelectionPath().toString());
		assertEquals(3, m.getWBManager().getFolderCount());
	}

	@Test
	public void savedStructureLoadsBackAndResavingUpdatesIt() throws Exception {
		add(IOHandler.loadPDBFromString(PDB, -1));
		save("1TST", "peptide", "Structures");
		click(openAndSelect("Structure: peptide"), "Load");
		// The original plus the copy loaded back.
		waitFor(() -> m.getStructureDocument().getEntryCount() == 2);
		StructureEntry back = (StructureEntry)m.getStructureDocument().getEntry(1);
		assertEquals("peptide", back.getName());
		assertEquals(7, back.getStructure().getStructureMap().getAtomCount());
		// Atom 6 is the alanine's CB.
		assertArrayEquals(new double[] {3.7, -0.8, 1.2}, back.getStructure().getStructureMap().getAtom(6).coordinate, 1e-3);
		// saved again under its own name, the item is updated, not copied
		String id = back.getId();
		save("peptide", "peptide", "Structures");
		// Still one item, with the same id.
		assertEquals(1, items().size());
		assertEquals(id, items().get(0)[0]);
	}

	@Test
	public void savedViewRestoresEntriesAndCamera() throws Exception {
		add(IOHandler.loadPDBFromString(PDB, -1));
		add(IOHandler.loadFasta(ALIGNMENT)).setName("pair");
		GeometryViewer gv = m.getStructureViewer().getGeometryViewer();
		gv.rotate(gv.getRotationCenter(), 1, 90);
		gv.setBackgroundColor(new float[] {1, 1, 1});
		double[] lookAt = gv.getLookAt();
		// A null entry saves the whole view, with the rotated camera and white background.
		save(null, "my view", "Views");
		gv.rotate(gv.getRotationCenter(), 0, 45);
		gv.setBackgroundColor(new float[] {0, 0, 0});
		click(openAndSelect("View: my view"), "Load");
		// Loading a view asks before closing the current entries.
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith("Currently loaded entries will be closed"));
		// A red value of 255 shows the saved white background is back.
		waitFor(() -> m.getStructureDocument().getEntryCount() == 2 && gv.getBackgroundColor().getRed() == 255);
		assertEquals("1TST", m.getStructureDocument().getEntry(0).getName());
		assertEquals(7, ((StructureEntry)m.getStructureDocument().getEntry(0)).getStructure().getStructureMap().getAtomCount());
		SequenceEntry pair = (SequenceEntry)m.getStructureDocument().getEntry(1);
		assertEquals("pair", pair.getName());
		assertEquals("MKV-LAG--W", pair.getSequence().getResidues());
		assertEquals(2, m.getSequenceViewer().getSequences().size());
		// The restored camera matches the saved look-at.
		assertArrayEquals(lookAt, gv.getLookAt(), 1e-9);
	}

	@Test
	public void deleteRemovesItemAndRefreshesTree() throws Exception {
		add(IOHandler.loadPDBFromString(PDB, -1));
		save("1TST", "peptide", "Structures");
		// Two items of one entry under different names.
		save("1TST", "second", "Structures");
		WBListDialog d = openAndSelect("Structure: peptide");
		click(d, "Delete");
		assertEquals("Are you sure you want to delete peptide?", answer(JOptionPane.YES_OPTION));
		waitFor(() -> items().size() == 1);
		// Index 1 of an item is its label.
		assertEquals("second", items().get(0)[1]);
		List<String> rows = new ArrayList<String>();
		// read on the event thread, where the refresh swaps the old tree for the new one at once
		waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> {
				JTree tree = first(d.getContentPane(), JTree.class);
				rows.clear();
				for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
				for (int i = 0; i < tree.getRowCount(); i++) rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
			});
			return !rows.contains("Structure: peptide");
		});
		assertTrue(d.isVisible());
		// Root, three folders and the one item left.
		assertEquals(5, rows.size());
		assertTrue(rows.contains("Structure: second"));
	}

	@Test
	public void deleteOfAFolderRowOrWithNoListAfterItEndsCleanly() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Gathers exceptions from any thread that dies with one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			add(IOHandler.loadPDBFromString(PDB, -1));
			save("1TST", "peptide", "Structures");
			WBListDialog d = openAndSelect("Structures");
			click(d, "Delete");
			// A folder row cannot be deleted.
			assertEquals("Category labels do not correspond to any data. Please select an actual data entry.", answer(JOptionPane.OK_OPTION));
			// the account's folders go on the server's side, so the list after the delete is empty
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(data.toPath())) {
				// Deletes everything under the data folder but the folder itself. Reverse order
				// visits children before their parents.
				files.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(data.toPath())).forEach(f -> f.toFile().delete());
			}
			select(d, "Structure: peptide");
			click(d, "Delete");
			assertEquals("Are you sure you want to delete peptide?", answer(JOptionPane.YES_OPTION));
			// After the delete, the empty list brings these two messages, in this order.
			assertEquals("No entries are currently saved in your WB account", answer(JOptionPane.OK_OPTION));
			assertEquals("No saved entries remain in your account", answer(JOptionPane.OK_OPTION));
			waitFor(() -> !d.isDisplayable());
			// Flushes the queue so that any late exception is caught before the check.
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void saveWithTheServerGoneSaysSo() throws Exception {
		add(IOHandler.loadPDBFromString(PDB, -1));
		SwingUtilities.invokeAndWait(m::saveToAccount);
		WBSaveDialog d = window(WBSaveDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			List<JComboBox> combos = find(d.getContentPane(), JComboBox.class, new ArrayList<JComboBox>());
			combos.get(0).setSelectedItem("1TST");
			combos.get(2).setSelectedItem("Structures");
		});
		// The server is stopped after the dialog is filled in and before Save.
		server.stop(0);
		click(d, "Save");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Unable to save data to your WB account"));
	}

	@Test
	public void wrongPasswordGetsNoList() throws Exception {
		startHost("wrong");
		// Run later, because it shows a modal message.
		SwingUtilities.invokeLater(m::openFromAccount);
		assertEquals("No entries are currently saved in your WB account", answer(JOptionPane.OK_OPTION));
		assertNull(m.getWBManager().getWBList());
		// No list dialog may be left showing.
		for (Window w : Window.getWindows()) assertTrue(!(w instanceof WBListDialog && w.isVisible()));
	}

	@Test
	public void gappedAlignmentLoadsBack() throws Exception {
		// another entry's rows come first in the sequence view
		add(IOHandler.loadFasta(">other\nWWWW\n"));
		add(IOHandler.loadFasta(ALIGNMENT));
		save("seqA", "aligned", "Sequences");
		click(openAndSelect("Sequence alignment: aligned"), "Load");
		waitFor(() -> m.getStructureDocument().getEntryCount() == 3);
		// The loaded copy follows the two earlier entries.
		SequenceEntry back = (SequenceEntry)m.getStructureDocument().getEntry(2);
		assertEquals("aligned", back.getName());
		assertEquals(2, back.getSequenceCount());
		assertEquals("MKV-LAG--W", back.getSequence().getResidues());
		assertEquals("MKVQLAGE-W", ((edu.welsaro.mbt.Sequence)back.getSequences().get(1)).getResidues());
	}

	@Test
	public void previousModelStepsTheBrowserAndClosingItByItsFrameEndsItsPicks() throws Exception {
		// The atom lines between the first ATOM and END.
		String atoms = PDB.substring(PDB.indexOf("ATOM"), PDB.indexOf("END"));
		// a two-model item, where the server keeps its items
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "Structures/7.item")))) {
			// The item is written straight into the server's Structures folder.
			out.writeObject(new Object[] {"models", 0, 0, "MODEL        1\n" + atoms + "ENDMDL\nMODEL        2\n" + atoms + "ENDMDL\nEND\n", "PDB"});
		}
		click(openAndSelect("Structure: models"), "Load");
		// A multi-model load opens a record browser as the display dialog.
		waitFor(() -> m.getDisplayDialog() instanceof DataWBListerDialog);
		DataWBListerDialog browser = (DataWBListerDialog)m.getDisplayDialog();
		// with nothing loaded, Previous model loads the selected row, then the one before it
		// the browser's first layout refills its table, which drops a selection made before it
		boolean[] held = new boolean[1];
		// The selection is retried until it survives 200 ms, then stepModel runs in the same
		// event-thread task.
		waitFor(() -> {
			if (held[0]) return true;
			SwingUtilities.invokeAndWait(() -> first(browser.getContentPane(), javax.swing.JTable.class).setRowSelectionInterval(1, 1));
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				held[0] = first(browser.getContentPane(), javax.swing.JTable.class).getSelectedRowCount() == 1;
				if (held[0]) m.stepModel(false);
			});
			return held[0];
		});
		waitFor(() -> m.getStructureDocument().getEntryCount() == 1);
		StructureEntry second = (StructureEntry)m.getStructureDocument().getEntry(0);
		SwingUtilities.invokeAndWait(() -> m.stepModel(false));
		// A different entry, the previous model, replaces the first one.
		waitFor(() -> m.getStructureDocument().getEntryCount() == 1 && m.getStructureDocument().getEntry(0) != second);
		// Closing through WINDOW_CLOSING acts like the frame's close button.
		SwingUtilities.invokeAndWait(() -> browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING)));
		assertFalse(m.getDisplayDialogStatus());
		assertNull(m.getDisplayDialog());
	}

	@Test
	public void nextModelReachesTheBrowserAfterTheListIsClosed() throws Exception {
		String atoms = PDB.substring(PDB.indexOf("ATOM"), PDB.indexOf("END"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "Structures/7.item")))) {
			out.writeObject(new Object[] {"models", 0, 0, "MODEL        1\n" + atoms + "ENDMDL\nMODEL        2\n" + atoms + "ENDMDL\nEND\n", "PDB"});
		}
		WBListDialog list = openAndSelect("Structure: models");
		click(list, "Load");
		waitFor(() -> m.getDisplayDialog() instanceof DataWBListerDialog);
		// The list closes while the browser stays open.
		click(list, "Close");
		// the browser, not the program, answers: nothing is loaded and no row is selected
		SwingUtilities.invokeLater(() -> m.stepModel(true));
		// The message comes from the browser, which has no selected row.
		assertEquals("Only one item must be selected", answer(JOptionPane.OK_OPTION));
	}
}
