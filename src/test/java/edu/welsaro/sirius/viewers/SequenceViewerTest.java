/*
 * Starts the Manager applet in its host and drives the sequence viewer and its ruler (the scale
 * panel) with mouse events and popup items, all run on the event thread. It checks column
 * selection by click, ctrl-click and shift-click, the ruler's font size cap, hiding and showing
 * sequences, and that a saved CLUSTAL file reads back to the shown rows. It also checks the
 * residue distribution window and its CSV export. The helper find polls all showing windows until
 * a component appears, and choose queues a popup item's click so that a modal dialog it opens does
 * not hold the test thread. The @After method disposes every window.
 */
package edu.welsaro.sirius.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.welsaro.host.AppletHost;
import edu.welsaro.mbt.Sequence;
import edu.welsaro.mbt.viewables.StylesPreferences;
import edu.welsaro.sirius.dialogs.DistributionViewer;
import edu.welsaro.sirius.io.AlnEntryLoader;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.SequenceScalePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppletHost host;
	private Manager manager;
	private SequenceViewer viewer;
	private SequenceScalePanel ruler;

	@Before
	public void start() throws Exception {
		// The servlet host points at loopback port 1.
		host = AppletHost.start(new String[] {"servletHost=http://127.0.0.1:1/"});
		manager = (Manager) host.getApplets().nextElement();
		viewer = manager.getSequenceViewer();
		ruler = viewer.getScalePanel();
	}

	@After
	public void stop() throws Exception {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/**
	 * Parses the CLUSTAL text and adds it as an entry on the event thread.
	 */
	private void show(final String alnText) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				manager.addEntry(IOHandler.loadAln(alnText), true);
			}
		});
	}

	private void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** A press, release, click triple, as the ruler and the viewer get them. */
	private void click(final Component c, final int x, final int y, final int modifiers, final boolean popup) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
				long now = System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, modifiers, x, y, 1, popup, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, modifiers, x, y, 1, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, modifiers, x, y, 1, false, button));
			}
		});
	}

	private void clickColumn(int column, int modifiers) throws Exception {
		// x is the centre of the given column's cell, offset by seven cell widths; with a cell
		// width of 10, column 2 gives x = 95. y is 3 pixels above the ruler's bottom.
		int cw = viewer.getDisplayParameters().cellWidth;
		click(ruler, (7 + column) * cw + cw / 2, ruler.getHeight() - 3, modifiers, false);
	}

	private void clickName(int row, int modifiers) throws Exception {
		// The click is 5 pixels from the left edge and 3 pixels below the top of the row's band.
		click(viewer, 5, row * viewer.getDisplayParameters().cellHeight + 3, modifiers, false);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, about 10 seconds, and fails with AssertionError if the
	 * component never shows.
	 */
	private static <T> T find(Class<T> type, String text) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			for (Window w : Window.getWindows()) {
				Component c = w.isShowing() ? find(w, type, text) : null;
				if (c != null) {
					return type.cast(c);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + type.getSimpleName() + " " + text);
	}

	private static Component find(Component c, Class<?> type, String text) {
		// A component that is not showing is still accepted when its parent is a JPopupMenu. The
		// text is compared only on buttons.
		if (type.isInstance(c) && (c.isShowing() || c.getParent() instanceof JPopupMenu)
				&& (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the ruler's popup and chooses one of its items, later on the event thread. */
	private void choose(String item) throws Exception {
		// A right-button press at (5, 5) opens the ruler's popup.
		click(ruler, 5, 5, 0, true);
		final AbstractButton button = find(AbstractButton.class, item);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Turns each row into its first cell's sequence name, a space, then every cell's symbol.
	 */
	private List<String> rows(Vector cellRows) {
		List<String> rows = new ArrayList<String>();
		for (Object o : cellRows) {
			Cell[] cells = (Cell[]) o;
			StringBuilder row = new StringBuilder(cells[0].sequence.getName()).append(' ');
			for (Cell c : cells) {
				row.append(c.symbol);
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * seq2 has a gap in column 5, and seq3 has one in column 2.
	 */
	static final String ALN = "CLUSTAL W\n\nseq1      ACDEFGHIKLMN\nseq2      ACDEF-HIKLMN\nseq3      AC-EFGHIKLMN\n";

	@Test
	public void rulerClickCtrlClickAndShiftClickSelectColumns() throws Exception {
		show(ALN);
		clickColumn(2, 0);
		// A plain click selects only that column.
		assertEquals(Arrays.asList(2), viewer.getSelectedColumns());
		clickColumn(5, InputEvent.SHIFT_DOWN_MASK);
		// Shift-click fills the range 2 to 5.
		assertEquals(Arrays.asList(2, 3, 4, 5), viewer.getSelectedColumns());
		clickColumn(9, InputEvent.CTRL_DOWN_MASK);
		// Ctrl-click adds column 9; a plain click on the selected column 3 then removes just that
		// column.
		clickColumn(3, 0);
		assertEquals(Arrays.asList(2, 4, 5, 9), viewer.getSelectedColumns());
		// A plain click on an unselected column replaces the whole selection.
		clickColumn(7, 0);
		assertEquals(Arrays.asList(7), viewer.getSelectedColumns());
		// a range below the selection takes the clicked column too
		clickColumn(5, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(Arrays.asList(5, 6, 7), viewer.getSelectedColumns());
	}

	@Test
	public void rulerTakesANewFontSizeUpTo72() throws Exception {
		// The font is static and shared, so it is restored in finally.
		final Font old = StylesPreferences.sequenceViewerFont;
		try {
			onEdt(new Runnable() {
				public void run() {
					StylesPreferences.sequenceViewerFont = old.deriveFont(20f);
					ruler.updateParameters();
					assertEquals(20, ruler.getFontSize());
					StylesPreferences.sequenceViewerFont = old.deriveFont(100f);
					ruler.updateParameters();
					// A size of 100 is capped at 72.
					assertEquals(72, ruler.getFontSize());
				}
			});
		} finally {
			StylesPreferences.sequenceViewerFont = old;
		}
	}

	@Test
	public void hideSelectedSequencesThenShowAll() throws Exception {
		show(ALN);
		clickName(0, 0);
		// Rows 0 and 2 are selected, so only seq2 stays after hiding.
		clickName(2, InputEvent.CTRL_DOWN_MASK);
		choose("Hide selected sequences");
		// The item's click is queued, so the test waits for it to take effect.
		Thread.sleep(300);
		assertEquals(Arrays.asList("seq2 ACDEF-HIKLMN"), rows(viewer.getSequences()));
		choose("Show all sequences");
		Thread.sleep(300);
		assertEquals(3, viewer.getSequences().size());
	}

	@Test
	public void savedAlignmentReadsBackToTheShownRows() throws Exception {
		// 130 columns, so the file has three blocks
		StringBuilder aln = new StringBuilder("CLUSTAL W\n\n");
		String[] names = {"alpha", "beta_long_name", "gamma"};
		for (int block = 0; block < 3; block++) {
			for (int s = 0; s < names.length; s++) {
				StringBuilder seq = new StringBuilder();
				// Each block is 50 columns, and the last holds 30 (100 to 129). A gap falls where
				// i % (s + 3) == 0; otherwise the residue index is i * (s + 1) % 20.
				for (int i = block * 50; i < Math.min(130, block * 50 + 50); i++) {
					seq.append(i % (s + 3) == 0 ? '-' : "ACDEFGHIKLMNPQRSTVWY".charAt((i * (s + 1)) % 20));
				}
				aln.append(names[s]).append("  ").append(seq).append('\n');
			}
			aln.append('\n');
		}
		show(aln.toString());
		choose("Save alignment...");
		final JFileChooser chooser = find(JFileChooser.class, null);
		// The chooser is given "saved", and the file read back is saved.aln.
		final File target = new File(folder.getRoot(), "saved");
		onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(target);
				chooser.approveSelection();
			}
		});
		File written = new File(folder.getRoot(), "saved.aln");
		// Waits up to about 5 seconds for content, then 200 ms more so that writing can finish.
		for (int tries = 0; tries < 50 && written.length() == 0; tries++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		SequenceEntry back = (SequenceEntry) new AlnEntryLoader().load(new BufferedInputStream(new FileInputStream(written)));
		Vector backRows = new Vector();
		for (Object s : back.getSequences()) {
			backRows.add(((Sequence) s).getCells());
		}
		// All 130 columns are shown.
		assertEquals(130, ((Cell[]) viewer.getSequences().get(0)).length);
		// Names and symbols must match row for row.
		assertEquals(rows(viewer.getSequences()), rows(backRows));
	}

	/**
	 * Two UniProt records; the yeast organism line continues on a second OS line.
	 */
	static final String UNIPROT = "ID   HBB_HUMAN               Reviewed;         10 AA.\nOS   Homo sapiens (Human).\n"
			+ "SQ   SEQUENCE   10 AA;\n     MVHLTPEEKS\n//\n"
			+ "ID   YST_YEAST               Reviewed;         10 AA.\nOS   Saccharomyces cerevisiae (strain ATCC 204508 / S288c)\n"
			+ "OS   (Baker's yeast).\nSQ   SEQUENCE   10 AA;\n     MVKLTAEEKA\n//\n";
	/**
	 * One GenBank record, whose residues are in lower case.
	 */
	static final String GENBANK = "LOCUS       BOSP                      10 aa            linear   MAM\n"
			+ "SOURCE      Bos taurus (cattle)\n  ORGANISM  Bos taurus\n            Eukaryota; Metazoa.\n"
			+ "ORIGIN\n        1 mlhltpeeks\n//\n";

	@Test
	public void residueDistributionOfFortyThousandOfOneResidue() throws Exception {
		// the map the Sequence menu hands the viewer: every residue, organism -> count
		final HashMap counts = new HashMap();
		for (String residue : "A C D E F G H I K L M N P Q R S T V W Y -".split(" ")) {
			counts.put(residue, new HashMap());
		}
		((HashMap) counts.get("M")).put("Homo sapiens", Integer.valueOf(40000));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new DistributionViewer(manager.getApplicationFrame(), manager.getStructureDocument(), counts);
			}
		});
		// The test passes once the window shows within the polling time.
		find(DistributionViewer.class, null);
	}

	@Test
	public void residueDistributionOfOneColumnAndItsCsvExport() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				manager.addEntry(IOHandler.loadUniprot(UNIPROT), true);
				// These are human and yeast from UniProt, cattle from GenBank, and a plain FASTA
				// sequence with no organism.
				manager.addEntry(IOHandler.loadGenbank(GENBANK), true);
				manager.addEntry(IOHandler.loadFasta(">plain\nMVHLTPEEKS\n"), true);
			}
		});
		// Column 1 holds V for human, yeast and the plain sequence, and l for cattle.
		clickColumn(1, 0);
		JMenu menu = manager.getJMenuBar().getMenu(1);
		assertEquals("Sequence", menu.getText());
		final AbstractButton item = (AbstractButton) find(menu.getPopupMenu(), AbstractButton.class, "Residue distribution...");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		final DistributionViewer distribution = find(DistributionViewer.class, null);
		final File csv = new File(folder.getRoot(), "table.csv");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Run later, because saving shows a message dialog that the test thread must find.
				distribution.saveTable(csv.getPath());
			}
		});
		JOptionPane message = find(JOptionPane.class, null);
		assertEquals("Table saved to " + csv.getPath(), message.getMessage());

		List<String> lines = Files.readAllLines(csv.toPath());
		// A header and four rows.
		assertEquals(5, lines.size());
		List<String> header = Arrays.asList(lines.get(0).split(","));
		int v = header.indexOf("V");
		int l = header.indexOf("L");
		String[][] expected = {
				{"Homo sapiens", "1", "-", "1"},
				{"Saccharomyces cerevisiae", "1", "-", "1"},
				{"Other", "1", "1", "2"},
				{"Total", "3", "1", "4"}};
		for (int i = 0; i < expected.length; i++) {
			String[] cells = lines.get(i + 1).split(",");
			// Compares the organism, V, L and the last (total) column of each row.
			assertEquals(Arrays.asList(expected[i]), Arrays.asList(cells[0], cells[v], cells[l], cells[header.size() - 1]));
		}
	}
}
