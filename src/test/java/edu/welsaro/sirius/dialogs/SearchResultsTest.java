/*
 * Checks the search result tables against a local Workbench server started once for the class. The
 * tests cover a BLAST search run from the application menu, a PubMed keyword search, the search
 * mode that filters rows by column, and header sorting of BLAST hits with missing fields. The
 * server's port is written into the static DataService.servletHost before any test runs, so both
 * the AppletHost and the direct DataService calls reach it. Helpers find components by type in a
 * window tree, read the non-blank cells of a model column and click a header at a view column.
 * Swing components are created and clicked on the event thread through invokeAndWait.
 */
package edu.welsaro.sirius.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.welsaro.sirius.dialogs.TableImpl.BlastResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;
import edu.welsaro.sirius.dialogs.TableImpl.PubmedResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanelCallable;
import edu.welsaro.host.AppletHost;
import edu.welsaro.sirius.util.DataService;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.ellebex.web.actions.WBServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchResultsTest {
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		File data = Files.createTempDirectory("wb").toFile();
		// Port 0 lets the system choose a free port; the chosen port is then read back from the
		// server's address.
		server = WBServer.start(0, data, "demo", "demo");
		DataService.servletHost = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		// stop(0) stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Depth-first collection of every component of the given type below c, in child order. Matches
	 * are added to found, which is also returned; c itself is not tested.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	/** the non-blank cells of a column, top to bottom */
	static List<Object> column(JTable table, int modelColumn) {
		List<Object> values = new ArrayList<Object>();
		for (int row = 0; row < table.getModel().getRowCount(); row++) {
			Object value = table.getModel().getValueAt(row, modelColumn);
			// Reads the model, not the view. Null cells and cells that are blank after trim are
			// skipped, so positions shift: for example, cells {"a", null, "b"} give [a, b]. The
			// sort checks after a header click therefore rely on the sort reordering the model
			// rows themselves.
			if (value != null && value.toString().trim().length() > 0) values.add(value);
		}
		return values;
	}

	static void clickHeader(JTable table, int viewColumn) {
		// Clicks 5 pixels inside the left edge of the header cell, with a click count of 1 and no
		// modifiers. The event is dispatched straight to the header, so its mouse listeners run
		// without a real mouse.
		int x = table.getTableHeader().getHeaderRect(viewColumn).x + 5;
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, 5, 1, false));
	}

	@Test
	public void blastOfLoadedSequenceRanksItsTwinFirstAndSortsByHeader() throws Exception {
		AppletHost host = AppletHost.start(new String[] {"servletHost=" + DataService.servletHost});
		Manager manager = (Manager) host.getApplets().nextElement();
		String insulin = "MALWMRLLPLLALLALWGPDPAAAFVNQHLCGSHLVEALYLVCGERGFFYTPKTRREAEDLQVGQVELGGGPGAGSLQPLALEGSLQKRGIVEQCCTSICSLYQLENYCN";
		SwingUtilities.invokeAndWait(() -> {
			// The sequence is loaded as FASTA split after residue 60, and then the first item of
			// the Search menu is clicked; the test expects this to open a BlastResultDialog.
			manager.addEntry(IOHandler.loadFasta(">ins\n" + insulin.substring(0, 60) + "\n" + insulin.substring(60) + "\n"), true);
			for (int i = 0; i < manager.getJMenuBar().getMenuCount(); i++) {
				JMenu menu = manager.getJMenuBar().getMenu(i);
				if (menu.getText().equals("Search")) menu.getItem(0).doClick();
			}
		});
		BlastResultDialog dialog = null;
		// The dialog is searched for among all windows once invokeAndWait returns; the last
		// showing BlastResultDialog is kept.
		for (Window w : Window.getWindows()) if (w instanceof BlastResultDialog && w.isShowing()) dialog = (BlastResultDialog) w;
		JTable table = find(dialog, JTable.class, new ArrayList<JTable>()).get(0);
		List<Object> names = column(table, 0);
		// The query's own entry must rank first, by name and by accession, and its e-value in
		// column 3 must be strictly smaller than every other hit's.
		assertEquals("INS_HUMAN", names.get(0));
		assertEquals("P01308", find(dialog, BlastResultPanel.class, new ArrayList<BlastResultPanel>()).get(0).getDataBlock(0).getAccession());
		List<Object> evalues = column(table, 3);
		for (int i = 1; i < evalues.size(); i++) {
			assertTrue(Double.parseDouble((String) evalues.get(0)) < Double.parseDouble((String) evalues.get(i)));
		}
		SwingUtilities.invokeAndWait(() -> clickHeader(table, 0));
		List<Object> sorted = new ArrayList<Object>(names);
		Collections.sort(sorted, (a, b) -> ((String) a).compareToIgnoreCase((String) b));
		// Makes sure the rows were not already in name order, so the next check proves the click
		// actually reordered them.
		assertTrue(!sorted.equals(names));
		assertEquals(sorted, column(table, 0));
		final BlastResultDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			shown.dispose();
			manager.getApplicationFrame().dispose();
		});
	}

	@Test
	public void pubmedKeywordsGiveOnlyMatchingArticlesSortedByHeader() throws Exception {
		// The keyword search runs on the test thread. The dialog is built and shown on the event
		// thread, and the one-element array hands it back out of the lambda.
		final DataSet hits = DataService.pubmedSearch("nucleic acids");
		final PubmedResultDialog[] dialog = new PubmedResultDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new PubmedResultDialog(null, "nucleic acids", hits);
			dialog[0].setVisible(true);
		});
		JTable table = find(dialog[0], JTable.class, new ArrayList<JTable>()).get(0);
		// newest first
		assertEquals(List.of("2004", "2000", "1997", "1994"), column(table, 1));
		for (Object journal : column(table, 2)) assertEquals("Nucleic Acids Res", journal);
		SwingUtilities.invokeAndWait(() -> clickHeader(table, 0));
		assertEquals(List.of("Altschul SF", "Berman HM", "Edgar RC", "Thompson JD"), column(table, 0));
		// A second click on the same header reverses the order. The author last in ascending order
		// moves to the top, and the panel's data block 0 follows the new order.
		SwingUtilities.invokeAndWait(() -> clickHeader(table, 0));
		assertEquals("Thompson JD", column(table, 0).get(0));
		assertEquals("Thompson JD", find(dialog[0], PubmedResultPanel.class, new ArrayList<PubmedResultPanel>()).get(0).getDataBlock(0).getAuthor());
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
	}

	/**
	 * Minimal ResultPanelCallable host. It keeps the last hit count the panel reports, starting at
	 * -1 so that a missing report fails the count checks, and it ignores selections.
	 */
	static class SearchDialog extends JDialog implements ResultPanelCallable {
		int hits = -1;

		public void setNumberOfHits(int number) {
			hits = number;
		}

		public void setSelectedIndices(Vector lines) {
		}
	}

	@Test
	public void searchModeFiltersRowsByEachFieldAndReportsHits() throws Exception {
		final DataSet data = new DataSet();
		// Records given as entry id, name and description. "kinase" appears in two descriptions,
		// and "12" appears in two ids.
		String[][] records = {{"0012", "kin1", "protein kinase"}, {"0345", "cyc", "cyclin B"}, {"1200", "kin2", "kinase regulator"}};
		for (String[] r : records) {
			DataBlock block = new DataBlock(r[0]);
			block.setName(r[1]);
			block.setDescription(r[2]);
			data.addData(block);
		}
		final SearchDialog dialog = new SearchDialog();
		final ResultPanel[] panel = new ResultPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog.setSize(500, 300);
			// a record browser's own columns stay its own
			new ResultPanel(new SearchDialog(), data, null, ResultPanel.NAVIGATION_TABLE, new Vector(List.of("No.", "Description")), null);
			panel[0] = new ResultPanel(dialog, data, null, ResultPanel.SEARCH_TABLE);
			dialog.getContentPane().add(panel[0]);
		});
		JTable table = find(panel[0], JTable.class, new ArrayList<JTable>()).get(0);
		assertEquals(3, table.getColumnCount());
		List<JTextField> fields = find(panel[0], JTextField.class, new ArrayList<JTextField>());
		// the fields under Entry ID, Name and Description
		Object[][] cases = {{2, "KINASE", List.of("0012", "1200")}, {1, "cyc", List.of("0345")}, {0, "12", List.of("0012", "1200")}};
		for (Object[] c : cases) {
			JTextField field = fields.get((Integer) c[0]);
			SwingUtilities.invokeAndWait(() -> {
				// All fields are cleared first, so the filters of different cases do not combine.
				for (JTextField f : fields) f.setText("");
				field.setText((String) c[1]);
				// as typing does: key events go to the focus owner, so the field's listeners are called here
				KeyEvent typed = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
				for (KeyListener l : field.getKeyListeners()) l.keyReleased(typed);
			});
			assertEquals(c[1].toString(), c[2], column(table, 0));
			// The hit count reported to the dialog must equal the number of rows left.
			assertEquals(((List) c[2]).size(), dialog.hits);
		}
		// 'f' selects the first shown row whose description starts with the text asked for
		SwingUtilities.invokeLater(() -> {
			KeyEvent f = new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F, 'f');
			for (KeyListener l : table.getKeyListeners()) l.keyPressed(f);
		});
		JOptionPane pane = null;
		// Polls up to 100 × 100 ms for a showing window, other than the search dialog, that
		// contains a JOptionPane.
		for (int tries = 0; pane == null && tries < 100; tries++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) if (w.isShowing() && w != dialog) for (JOptionPane p : find(w, JOptionPane.class, new ArrayList<JOptionPane>())) pane = p;
		}
		final JOptionPane asked = pane;
		SwingUtilities.invokeAndWait(() -> {
			find(asked, JTextField.class, new ArrayList<JTextField>()).get(0).setText("kinase");
			// The last filter left 0012 "protein kinase" and 1200 "kinase regulator"; only the
			// second description starts with "kinase", so row 1200 must be selected.
			for (JButton b : find(asked, JButton.class, new ArrayList<JButton>())) if (b.getText().equals("OK")) b.doClick();
		});
		final Object[] selected = new Object[1];
		SwingUtilities.invokeAndWait(() -> selected[0] = table.getValueAt(table.getSelectedRow(), 0));
		assertEquals("1200", selected[0]);
	}

	/** A BLAST result dialog of the given hits, each {accession, e-value[, description]}, named h0, h1... */
	static JTable blastTable(String[][] hits) throws Exception {
		final DataSet data = new DataSet();
		for (int i = 0; i < hits.length; i++) {
			DataBlock block = new DataBlock("h" + i);
			block.setName("h" + i);
			block.setDescription(hits[i].length > 2 ? hits[i][2] : "hit " + i);
			// Entry 0 of each hit is its accession, shown in column 1, and entry 1 its e-value,
			// shown in column 3. A hit with no third entry gets the description "hit i".
			block.setAccession(hits[i][0]);
			block.setEvalue(hits[i][1]);
			data.addData(block);
		}
		final BlastResultDialog[] dialog = new BlastResultDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// No parent window is given. Callers close every window at the end.
			dialog[0] = new BlastResultDialog(null, "query", data);
			dialog[0].setVisible(true);
		});
		return find(dialog[0], JTable.class, new ArrayList<JTable>()).get(0);
	}

	@Test
	public void blastHitsWithoutAccessionOrEvalueSortByHeader() throws Exception {
		// every other hit has the accession NULL: those follow the others
		String[][] hits = new String[32][];
		// Even indices get accession NULL and odd ones get P001, P003 ... P031, 16 of each.
		for (int i = 0; i < hits.length; i++) hits[i] = new String[] {i % 2 == 0 ? "NULL" : String.format("P%03d", i), "1e-5"};
		JTable byAccession = blastTable(hits);
		SwingUtilities.invokeAndWait(() -> clickHeader(byAccession, 1));
		List<Object> accessions = column(byAccession, 1);
		// After an ascending click, the 16 real accessions come first in order, followed by the 16
		// NULL ones.
		for (int i = 0; i < 16; i++) {
			assertEquals(String.format("P%03d", 2 * i + 1), accessions.get(i));
			assertEquals("NULL", accessions.get(16 + i));
		}
		// an e-value that is missing or no number goes above every number: first when descending;
		// "e-150" is 1e-150, the best
		JTable byEvalue = blastTable(new String[][] {{"P1", "2e-10"}, {"P2", "n/a"}, {"P3", "1e-5"}, {"P4", null}, {"P5", "e-150"}});
		SwingUtilities.invokeAndWait(() -> clickHeader(byEvalue, 3));
		// Unlike the name and accession headers, the first click on the e-value header sorts
		// descending, with n/a above every number. The second click reverses that, so e-150, the
		// smallest value, leads.
		assertEquals(List.of("n/a", "1e-5", "2e-10", "e-150"), column(byEvalue, 3));
		SwingUtilities.invokeAndWait(() -> clickHeader(byEvalue, 3));
		assertEquals(List.of("e-150", "2e-10", "1e-5", "n/a"), column(byEvalue, 3));
		// a hit without a description still lets the others sort
		JTable byDescription = blastTable(new String[][] {{"P1", "1", "b"}, {"P2", "1", null}, {"P3", "1", "a"}});
		SwingUtilities.invokeAndWait(() -> clickHeader(byDescription, 2));
		// P2's null description is dropped by column(), and the other two sort ascending.
		assertEquals(List.of("a", "b"), column(byDescription, 2));
		// Disposes every window on the event thread, including the dialogs left open by
		// blastTable.
		for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
	}
}
