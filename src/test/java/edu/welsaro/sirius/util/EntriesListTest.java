/*
 * Opens a temporary three-model PDB file in the host's Manager applet and drives the Swing user
 * interface through the event queue. It checks that the file opens a record browser, that loading
 * row 1 brings in the second model and marks that row red, and that closing the entry clears the
 * mark. Each model holds one CA atom whose x coordinate is the model number. Small helpers search
 * components depth-first, post mouse events, and read a row's renderer colour on the event thread.
 * The @After method disposes every window, so one test's dialogs cannot leak into the next.
 */
package edu.welsaro.sirius.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.welsaro.host.AppletHost;
import edu.welsaro.sirius.dialogs.DataListerDialog;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.StructureEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EntriesListTest {
	Manager manager;
	File pdb;

	@Before
	public void start() throws Exception {
		// The host is started with no arguments, and its first applet is cast to Manager.
		manager = (Manager) AppletHost.start(new String[0]).getApplets().nextElement();
		StringBuilder text = new StringBuilder();
		for (int m = 1; m <= 3; m++) {
			text.append("MODEL        " + m + "\n");
			// The x coordinate equals the model number, so model 2's atom sits at 2.0, which the
			// first test checks after loading.
			text.append(String.format("ATOM      1  CA  GLY A   1    %8.3f   0.000   0.000  1.00  0.00           C\n", (double) m));
			text.append("ENDMDL\n");
		}
		pdb = File.createTempFile("models", ".pdb");
		pdb.deleteOnExit();
		// One END line follows the last ENDMDL.
		Files.write(pdb.toPath(), (text + "END\n").getBytes());
	}

	@After
	public void stop() throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/**
	 * A depth-first search that returns the first match in component order, or null. A null text
	 * matches any instance of the type; a non-null text matches only a JButton whose label is
	 * equal to it.
	 */
	static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || (child instanceof JButton && text.equals(((JButton) child).getText()))))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A mouse press, release and click on a component, through the event queue as a user's. */
	static void click(Component c, int x, int y) throws Exception {
		EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		long t = System.currentTimeMillis();
		q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
		// The empty task runs only after the queue has handled the three events posted ahead of
		// it, so the caller sees their effects when this returns.
		EventQueue.invokeAndWait(() -> { });
	}

	/** On the event thread: the renderer is one component, shared with the table's painting. */
	static Color foreground(JTable table, int row) throws Exception {
		Color[] color = new Color[1];
		EventQueue.invokeAndWait(() -> color[0] = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getForeground());
		return color[0];
	}

	DataListerDialog browser() {
		// Returns the first showing record browser, or null if none is up.
		for (Window w : Window.getWindows())
			if (w instanceof DataListerDialog && w.isShowing()) return (DataListerDialog) w;
		return null;
	}

	@Test
	public void multiModelFileOpensTheBrowserAndClosingAnEntryClearsItsMark() throws Exception {
		// The file is opened on the event thread, as a menu action would be.
		EventQueue.invokeAndWait(() -> manager.openFile(pdb));
		// the dialog's first resize refills the table, which clears a selection made before it
		Thread.sleep(500);
		// Flushes any work the resize left on the queue before the table is searched.
		EventQueue.invokeAndWait(() -> { });
		DataListerDialog browser = browser();
		assertNotNull(browser);
		assertTrue(browser.getTitle().endsWith("available records: 3"));
		JTable records = find(browser, JTable.class, null);
		// Row 1 is the second of the three records, MODEL 2.
		EventQueue.invokeAndWait(() -> records.setRowSelectionInterval(1, 1));
		JButton load = find(browser, JButton.class, "Load");
		click(load, 5, 5);

		assertEquals(1, manager.getStructureDocument().getEntryCount());
		Entry entry = manager.getStructureDocument().getEntry(0);
		assertTrue(entry.getName().endsWith("$MODEL 2"));
		// An x of 2.0 proves that the atom came from model 2.
		assertEquals(2.0, ((StructureEntry) entry).getStructure().getStructureMap().getAtom(0).coordinate[0], 1e-6);
		// The browser draws the row of a loaded record in red.
		assertEquals(Color.red, foreground(records, 1));

		// the entries list has its row; clicking it picks the entry that File > Close entry closes
		JTable list = find((Container) ManagerStartTest.find(manager, "entriesList"), JTable.class, null);
		assertEquals(entry.getName(), list.getValueAt(0, 1));
		// The click lands at half a row's height, inside row 0, and selects the new entry.
		click(list, 5, list.getRowHeight() / 2);
		// Close entry is expected as the third component of the first menu.
		JMenuItem close = (JMenuItem) manager.getJMenuBar().getMenu(0).getMenuComponent(2);
		assertEquals("Close entry", close.getText());
		EventQueue.invokeAndWait(close::doClick);

		assertEquals(0, manager.getStructureDocument().getEntryCount());
		// The table is looked up again after the close, before its cell is read.
		list = find((Container) ManagerStartTest.find(manager, "entriesList"), JTable.class, null);
		// With no entries left, the list's row shows a single space.
		assertEquals(" ", list.getValueAt(0, 1));
		// The record's mark goes back to black once its entry is closed.
		assertEquals(Color.black, foreground(records, 1));
	}

	@Test
	public void openUrlOfSeveralModelsOpensTheBrowser() throws Exception {
		java.net.URL url = pdb.toURI().toURL();
		EventQueue.invokeAndWait(() -> manager.openURL(url));
		// Opening the same file by URL gives the same three-record browser title.
		assertEquals("PDB entry - available records: 3", browser().getTitle());
	}
}
