/*
 * Runs the applet's main window. The builder and the entries list sit on the left, the structure
 * and sequence views on the right, and a command line runs along the bottom. Loading goes through
 * addEntry, which runs on the event thread and puts each entry into the document, the entries
 * vector, the list and, when asked, the viewers. Closing goes the other way: closeEntry and
 * clearEntries ask the document to drop an entry, and the document calls entryRemoved, which
 * undoes each of those steps and tells the ListerDialog linked in closeListeners. The entries
 * vector and the rows of entriesTable share one order, and updateEntriesList rebuilds the table
 * after every change. Work from other threads reaches the event thread through invokeAndWait, and
 * messages reach it through invokeLater.
 */
package edu.welsaro.sirius.util;

import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.builder.BuilderPanel;
import edu.welsaro.sirius.builder.SaveFragmentDialog;
import edu.welsaro.sirius.dialogs.DataListerDialog;
import edu.welsaro.sirius.dialogs.DataWBListerDialog;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.dialogs.ListerDialog;
import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanelCallable;
import edu.welsaro.sirius.dialogs.TableImpl.TableViewPanel;
import edu.welsaro.sirius.dialogs.DistributionViewer;
import edu.welsaro.sirius.dialogs.BlastResultDialog;
import edu.welsaro.sirius.dialogs.PubmedResultDialog;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.viewers.SequenceViewer;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;
import edu.welsaro.sirius.io.EntryFactory;
import edu.welsaro.sirius.io.PdbEntryLoader;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.rasmol.RasmolReader;
import edu.welsaro.sirius.viewers.StructureViewer;
import edu.welsaro.sirius.workbench.WBListDialog;
import edu.welsaro.sirius.workbench.WBManager;
import edu.welsaro.sirius.workbench.WBSaveDialog;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The applet: builds the main window and holds the loaded entries, the views and the open dialog.
 */
public class Manager extends JApplet {
	/**
	 * Holds every entry and drives entryRemoved when one is dropped; it is created in init before
	 * the workbench manager, which is given it.
	 */
	private StructureDocument document;
	private JTextField commandLine;
	private JPanel structureArea;
	private JPanel sequenceArea;
	private JPanel builderArea;
	private JPanel entriesArea;
	private JWindow waitScreen;
	/**
	 * Set together with displayDialog by setDisplayDialogStatus; a status of false also clears
	 * displayDialog.
	 */
	private boolean displayDialogStatus = false;
	private DisplayDialog displayDialog;
	/**
	 * Keeps the last DataWBListerDialog passed to setDisplayDialogStatus, even after the status is
	 * cleared, so stepModel can reach it while it stays open.
	 */
	private DataWBListerDialog modelBrowser;
	private StructureViewer structureViewer;
	private RasmolReader rasmolReader;
	private BuilderPanel builderPanel;
	// the entries list: one row per loaded entry, in loading order
	private TableViewPanel entriesTable;
	/**
	 * Entries added through addEntry, in loading order; index i is row i of entriesTable, shown
	 * with the number i + 1.
	 */
	private Vector entries = new Vector();
	/**
	 * Null when nothing is clicked or the clicked entry was removed, in which case Close entry
	 * does nothing.
	 */
	private Entry selectedEntry;
	// entry -> the ListerDialog that loaded it, told when the entry is closed elsewhere
	private Hashtable closeListeners = new Hashtable();
	private SequenceViewer sequenceViewer;
	private WBManager wbManager;

	/** The residue keys of the distribution viewer's map. */
	private static final String[] DISTRIBUTION_RESIDUES = {"A", "C", "D", "E", "F", "G", "H", "I", "K", "L",
			"M", "N", "P", "Q", "R", "S", "T", "V", "W", "Y", "-"};
	/** The organisms the distribution viewer draws by name; all others count as "Other". */
	private static final List DISTRIBUTION_ORGANISMS = Arrays.asList(new String[] {"Homo sapiens", "Mus musculus",
			"Drosophila melanogaster", "Caenorhabditis elegans", "Saccharomyces cerevisiae", "Arabidopsis thaliana",
			"Gallus gallus", "Rattus norvegicus", "Xenopus laevis", "Oryza sativa"});

	public void init() {
		// The servlet host is replaced only when the page passes the parameter; otherwise
		// DataService keeps the value it already holds.
		if (getParameter("servletHost") != null) {
			DataService.servletHost = getParameter("servletHost");
		}
		document = new StructureDocument(this);
		// The account name and password come straight from the applet parameters and are null when
		// the page leaves them out.
		wbManager = new WBManager(this, document, getParameter("username"), getParameter("password"));

		structureArea = createArea("Structure");
		sequenceArea = createArea("Sequences");
		builderArea = createArea("Builder");
		entriesArea = createArea("Entries");
		commandLine = new JTextField();
		commandLine.setName("commandLine");

		structureViewer = new StructureViewer(this);
		structureArea.add(structureViewer.getGeometryViewer(), BorderLayout.CENTER);
		rasmolReader = new RasmolReader(structureViewer);
		builderPanel = new BuilderPanel(this);
		builderArea.add(builderPanel, BorderLayout.CENTER);
		commandLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is trimmed here, so runCommand only has to reject the empty line.
				runCommand(commandLine.getText().trim());
			}
		});
		// The viewer is given the full screen width rather than the panel's current width.
		sequenceViewer = new SequenceViewer(Toolkit.getDefaultToolkit().getScreenSize().width);
		sequenceArea.add(sequenceViewer.getScalePanel(), BorderLayout.NORTH);
		// Horizontal scrolling is left to the viewer's own column scroll bar, added below, so this
		// pane scrolls only vertically.
		JScrollPane sequenceScroll = new JScrollPane(sequenceViewer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sequenceScroll.setBorder(null);
		sequenceArea.add(sequenceScroll, BorderLayout.CENTER);
		sequenceArea.add(sequenceViewer.getColumnScrollBar(), BorderLayout.SOUTH);

		JSplitPane views = new JSplitPane(JSplitPane.VERTICAL_SPLIT, structureArea, sequenceArea);
		// Extra height goes three quarters to the structure view; in the side pane the builder
		// gets 0.6 of it. The side column starts 260 pixels wide.
		views.setResizeWeight(0.75);
		JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, builderArea, entriesArea);
		side.setResizeWeight(0.6);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, views);
		main.setDividerLocation(260);
		JPanel content = new JPanel(new BorderLayout());
		content.add(main, BorderLayout.CENTER);
		content.add(commandLine, BorderLayout.SOUTH);
		setContentPane(content);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		JMenuItem openItem = new JMenuItem("Open...");
		openItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFile();
			}
		});
		fileMenu.add(openItem);
		JMenuItem openUrlItem = new JMenuItem("Open URL...");
		openUrlItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openURL();
			}
		});
		fileMenu.add(openUrlItem);
		JMenuItem closeItem = new JMenuItem("Close entry");
		closeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeEntry(selectedEntry);
			}
		});
		fileMenu.add(closeItem);

		JMenu sequenceMenu = new JMenu("Sequence");
		menuBar.add(sequenceMenu);
		JMenuItem distributionItem = new JMenuItem("Residue distribution...");
		distributionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showResidueDistribution();
			}
		});
		sequenceMenu.add(distributionItem);

		JMenu buildMenu = new JMenu("Build");
		menuBar.add(buildMenu);
		JMenuItem hydrogensItem = new JMenuItem("Add hydrogens");
		hydrogensItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addHydrogens();
			}
		});
		buildMenu.add(hydrogensItem);
		JMenuItem saveFragmentItem = new JMenuItem("Save custom fragment...");
		saveFragmentItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCustomFragment();
			}
		});
		buildMenu.add(saveFragmentItem);

		JMenu workbenchMenu = new JMenu("Workbench");
		menuBar.add(workbenchMenu);
		JMenuItem wbOpenItem = new JMenuItem("Open from account...");
		wbOpenItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFromAccount();
			}
		});
		workbenchMenu.add(wbOpenItem);
		JMenuItem wbSaveItem = new JMenuItem("Save to account...");
		wbSaveItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveToAccount();
			}
		});
		workbenchMenu.add(wbSaveItem);
		workbenchMenu.addSeparator();
		JMenuItem nextModelItem = new JMenuItem("Next model");
		nextModelItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stepModel(true);
			}
		});
		workbenchMenu.add(nextModelItem);
		JMenuItem previousModelItem = new JMenuItem("Previous model");
		previousModelItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stepModel(false);
			}
		});
		workbenchMenu.add(previousModelItem);

		JMenu searchMenu = new JMenu("Search");
		menuBar.add(searchMenu);
		JMenuItem blastItem = new JMenuItem("BLAST selected sequence...");
		blastItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				blastSelectedSequence();
			}
		});
		searchMenu.add(blastItem);
		JMenuItem pubmedItem = new JMenuItem("PubMed...");
		pubmedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				searchPubmed();
			}
		});
		searchMenu.add(pubmedItem);

		setJMenuBar(menuBar);

		// The listener uses entriesTable, which exists only after updateEntriesList has run; each
		// rebuild replaces that table, so the listener always resizes the current one.
		entriesArea.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				entriesTable.resizePanel(entriesArea.getSize());
			}
		});
		updateEntriesList();
	}

	/**
	 * File > Open...: the chosen file is loaded by the first loader that takes it.
	 */
	public void openFile() {
		JFileChooser chooser = new JFileChooser();
		// A cancelled chooser loads nothing.
		if (chooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
			openFile(chooser.getSelectedFile());
		}
	}

	public void openFile(File file) {
		// a PDB file of several models opens the record browser instead
		PdbEntryLoader pdbLoader = new PdbEntryLoader();
		if (pdbLoader.canLoad(file)) {
			Vector models = pdbLoader.readHeaders(file);
			if (models != null && models.size() >= 2) {
				new DataListerDialog(getApplicationFrame(), this, document, pdbLoader, models, file);
				return;
			}
		}
		Entry entry = null;
		try {
			// A thrown exception and a null result are reported separately, so the message tells a
			// failed read apart from a file that no loader accepts.
			entry = EntryFactory.load(file, -1);
		} catch (Exception e) {
			displayErrorMessage("Could not load " + file.getName() + ":\n" + e);
			return;
		}
		if (entry == null) {
			displayErrorMessage("Could not load " + file.getName() + ": no loader reads this file.");
			return;
		}
		addEntry(entry, true);
	}

	/**
	 * File > Open URL...: asks for a URL and opens it.
	 */
	public void openURL() {
		String text = JOptionPane.showInputDialog(getApplicationFrame(), "URL:", "Open URL",
				JOptionPane.QUESTION_MESSAGE);
		// A cancelled prompt gives null and an empty answer is ignored; either way nothing is
		// opened.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		try {
			// Only malformed text is caught here; errors while loading are reported inside
			// openURL(URL).
			openURL(new URL(text.trim()));
		} catch (MalformedURLException e) {
			displayErrorMessage("Not a URL: " + text);
		}
	}

	/**
	 * As openFile: a PDB URL of several models opens the record browser, anything else is loaded
	 * by the first loader that takes it.
	 */
	public void openURL(URL url) {
		PdbEntryLoader pdbLoader = new PdbEntryLoader();
		if (pdbLoader.canLoad(url)) {
			Vector models = pdbLoader.readHeaders(url);
			if (models != null && models.size() >= 2) {
				new DataListerDialog(getApplicationFrame(), this, document, pdbLoader, models, url);
				return;
			}
		}
		Entry entry = null;
		try {
			entry = EntryFactory.load(url, -1);
		} catch (Exception e) {
			displayErrorMessage("Could not load " + url + ":\n" + e);
			return;
		}
		if (entry == null) {
			displayErrorMessage("Could not load " + url);
			return;
		}
		addEntry(entry, true);
	}

	/**
	 * Rebuilds the entries list from the loaded entries: number, name and kind; the clicked entry
	 * is marked.
	 */
	private void updateEntriesList() {
		// TYPE indexes this array. A TYPE outside 0 to 2 leaves the Type cell empty instead of
		// throwing.
		String[] types = { "Structure", "Fragment", "Sequences" };
		DataSet set = new DataSet();
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.get(i);
			DataBlock block = new DataBlock(Integer.toString(i + 1));
			block.setName(entry.getName());
			block.setDescription(entry.TYPE >= 0 && entry.TYPE < types.length ? types[entry.TYPE] : null);
			set.addData(block);
		}
		Vector columns = new Vector();
		columns.add("No.");
		columns.add("Name");
		columns.add("Type");
		// The old table is removed before a new one is built from scratch, so rows never outlive
		// their entries.
		entriesArea.removeAll();
		entriesTable = new TableViewPanel(entriesArea, set, this, columns);
		entriesTable.setName("entriesList");
		entriesTable.setCallable(new ResultPanelCallable() {
			public void setNumberOfHits(int number) {
			}

			// Row indices line up with the entries vector, so the first selected row maps straight
			// to its entry; clicking the row numbered 2 passes index 1.
			public void setSelectedIndices(Vector lines) {
				if (lines.size() > 0) {
					selectEntry((Entry) entries.get(((Integer) lines.get(0)).intValue()));
				}
			}
		});
		// The clicked entry keeps its mark across rebuilds. It is looked up by its new index,
		// because removals shift the rows.
		if (selectedEntry != null) {
			entriesTable.setSelection(true, entries.indexOf(selectedEntry));
		}
		entriesArea.add(entriesTable, BorderLayout.CENTER);
		entriesArea.revalidate();
		entriesArea.repaint();
	}

	/**
	 * The entry clicked in the entries list; File > Close entry closes it.
	 */
	public void selectEntry(Entry entry) {
		selectedEntry = entry;
		for (int i = 0; i < entries.size(); i++) {
			// Entries are compared by identity, so exactly one row (or none) ends up marked and
			// every other row is cleared.
			entriesTable.setSelection(entries.get(i) == entry, i);
		}
	}

	/**
	 * File > Close entry: the document drops the entry (see entryRemoved).
	 */
	public void closeEntry(Entry entry) {
		if (entry == null) {
			return;
		}
		// Nothing is removed here directly; the document calls entryRemoved for the entry, and
		// that call does the cleanup.
		document.removeEntry(entry);
	}

	/**
	 * Called by the document for each entry it drops: the row goes, a structure leaves the view,
	 * the ListerDialog that loaded the entry is told unless it took its close listener off, and so
	 * is the workbench manager.
	 */
	public void entryRemoved(Entry entry) {
		// The workbench manager is told first, whether or not the entry has a row in the list.
		wbManager.unregisterEntry(entry);
		int row = entries.indexOf(entry);
		// An entry the document held without passing through addEntry has no row, so the list is
		// left unchanged.
		if (row >= 0) {
			entries.remove(row);
			// Clearing the selection keeps Close entry from later targeting an entry that is
			// already gone.
			if (entry == selectedEntry) {
				selectedEntry = null;
			}
			updateEntriesList();
		}
		if (entry instanceof StructureEntry) {
			Structure structure = ((StructureEntry) entry).getStructure();
			structureViewer.removeStructure(structure);
			rasmolReader.clear(structure);
		}
		if (entry instanceof SequenceEntry) {
			Vector sequences = ((SequenceEntry) entry).getSequences();
			for (int i = 0; i < sequences.size(); i++) {
				sequenceViewer.removeSequence((edu.welsaro.mbt.Sequence) sequences.get(i));
			}
		}
		// remove both fetches and unlinks the dialog, so a ListerDialog is told about a given
		// entry at most once.
		ListerDialog lister = (ListerDialog) closeListeners.remove(entry);
		if (lister != null) {
			lister.removeEntry(entry);
		}
	}

	/**
	 * The ListerDialog in which the user acted (the window of the event being handled, else the
	 * active window), or null; only on the event thread.
	 */
	private ListerDialog getActingListerDialog() {
		// EventQueue only reports the current event on the dispatch thread, so entries added from
		// other threads are never linked to a dialog.
		if (!EventQueue.isDispatchThread()) {
			return null;
		}
		Window window = null;
		AWTEvent event = EventQueue.getCurrentEvent();
		if (event != null && event.getSource() instanceof Component) {
			Component source = (Component) event.getSource();
			window = source instanceof Window ? (Window) source : SwingUtilities.getWindowAncestor(source);
		}
		// When the event came from elsewhere, for example a menu of the main window, the active
		// window decides.
		if (!(window instanceof ListerDialog)) {
			window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		}
		return window instanceof ListerDialog ? (ListerDialog) window : null;
	}

	private JPanel createArea(String title) {
		JPanel area = new JPanel(new BorderLayout());
		area.setBorder(BorderFactory.createTitledBorder(title));
		area.setPreferredSize(new Dimension(250, 150));
		return area;
	}

	public StructureDocument getStructureDocument() {
		return document;
	}

	public StructureViewer getStructureViewer() {
		return structureViewer;
	}

	public BuilderPanel getBuilderPanel() {
		return builderPanel;
	}

	/**
	 * Build > Add hydrogens: every loaded structure gets the hydrogens its atoms' valencies lack.
	 */
	public void addHydrogens() {
		// The loop walks a copy of the loaded structures, so changes the viewer makes to its own
		// list while hydrogens are added do not shift the indices.
		Vector structures = new Vector(structureViewer.getLoadedStructures());
		if (structures.size() == 0) {
			displayErrorMessage("No structure is loaded.");
			return;
		}
		for (int i = 0; i < structures.size(); i++) {
			StructureMath.checkHydrogens((Structure) structures.get(i), structureViewer, 7.0f);
		}
	}

	/**
	 * Build > Save custom fragment...: the dialog takes the viewer's picks while it is open.
	 */
	public void saveCustomFragment() {
		if (structureViewer.getLoadedStructures().size() == 0) {
			displayErrorMessage("No structure is loaded.");
			return;
		}
		SaveFragmentDialog dialog = new SaveFragmentDialog(getApplicationFrame(), this, structureViewer);
		// Registering the dialog makes it the one getDisplayDialog returns until the status is set
		// back to false.
		setDisplayDialogStatus(true, dialog);
	}

	/**
	 * Runs one line of the command line; an error the reader returns (or throws) is shown.
	 */
	private void runCommand(String line) {
		if (line.length() == 0) {
			return;
		}
		// The field is cleared before the command runs, so it is empty even when the command
		// fails.
		commandLine.setText("");
		try {
			// The reader reports ordinary failures as a returned string. Only runtime exceptions
			// are caught, and those are shown with the line that caused them.
			String error = rasmolReader.readLine(this, line, null, false);
			if (error != null) {
				displayErrorMessage(error);
			}
		} catch (RuntimeException e) {
			displayExceptionMessage(line, e);
		}
	}

	public JFrame getApplicationFrame() {
		Window window = SwingUtilities.getWindowAncestor(this);
		// The result is null when the applet is not inside a JFrame; dialogs and messages then
		// open without an owner.
		return (window instanceof JFrame) ? (JFrame) window : null;
	}

	public void addEntry(final Entry entry, final boolean show) {
		// the loaders' threads (workbench items, saved views) hand their entries to the event thread
		if (!SwingUtilities.isEventDispatchThread()) {
			onEventThread(new Runnable() {
				public void run() {
					addEntry(entry, show);
				}
			});
			return;
		}
		// The document gets the entry before the list and the viewers, so removal through the
		// document can find it from the moment it is shown.
		document.addEntry(entry);
		ListerDialog lister = getActingListerDialog();
		if (lister != null) {
			closeListeners.put(entry, lister);
		}
		entries.add(entry);
		updateEntriesList();
		// With show false the entry is still held and listed, but neither viewer draws it.
		if (show && entry instanceof StructureEntry) {
			structureViewer.addStructure(((StructureEntry) entry).getStructure(), entry.getName());
		}
		if (show && entry instanceof SequenceEntry) {
			Vector sequences = ((SequenceEntry) entry).getSequences();
			for (int i = 0; i < sequences.size(); i++) {
				sequenceViewer.addSequence((edu.welsaro.mbt.Sequence) sequences.get(i));
			}
		}
	}

	public SequenceViewer getSequenceViewer() {
		return sequenceViewer;
	}

	/**
	 * Sequence > Residue distribution...: the residues of the one selected column over the shown
	 * sequences, in the distribution viewer.
	 */
	public void showResidueDistribution() {
		Vector columns = sequenceViewer.getSelectedColumns();
		if (columns.size() != 1) {
			displayErrorMessage("Select one column of the alignment on the ruler first.");
			return;
		}
		int column = ((Integer) columns.get(0)).intValue();
		new DistributionViewer(getApplicationFrame(), document, countResidues(sequenceViewer.getSequences(), column));
	}

	/**
	 * Residue symbol -> (organism -> Integer count) for one column of the given rows (Cell[]), with
	 * a map for each of the 21 symbols; organisms outside the viewer's names, and sequences without
	 * one, count as "Other". Rows shorter than the column and other symbols are not counted.
	 */
	static HashMap countResidues(Vector rows, int column) {
		// All 21 symbol maps exist up front, so a caller can look up any symbol even when its
		// count is zero.
		HashMap map = new HashMap();
		for (int i = 0; i < DISTRIBUTION_RESIDUES.length; i++) {
			map.put(DISTRIBUTION_RESIDUES[i], new HashMap());
		}
		for (int i = 0; i < rows.size(); i++) {
			Cell[] cells = (Cell[]) rows.get(i);
			if (column >= cells.length) {
				continue;
			}
			// A symbol outside the 21 keys, such as X, has no map and is skipped.
			HashMap counts = (HashMap) map.get(cells[column].symbol);
			if (counts == null) {
				continue;
			}
			String organism = cells[column].sequence.getOrganism();
			// A null organism is not in the list either, so it also counts as Other. For example,
			// column 5 holding A from Homo sapiens, A from Mus musculus and A from an unnamed
			// organism gives A -> {Homo sapiens=1, Mus musculus=1, Other=1}.
			if (!DISTRIBUTION_ORGANISMS.contains(organism)) {
				organism = "Other";
			}
			Integer count = (Integer) counts.get(organism);
			counts.put(organism, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		}
		return map;
	}

	public void clearEntries(final boolean confirm) {
		if (!SwingUtilities.isEventDispatchThread()) {
			onEventThread(new Runnable() {
				public void run() {
					clearEntries(confirm);
				}
			});
			return;
		}
		// Each pass removes whatever entry is currently first, and the document calls entryRemoved
		// for each one, so the list and the viewers empty along with it.
		while (document.getEntryCount() > 0) {
			document.removeEntry(document.getEntry(0));
		}
	}

	private void onEventThread(Runnable task) {
		try {
			// invokeAndWait must not be called on the event thread itself, which is why both
			// callers check the thread first. An exception thrown by the task, or an interruption,
			// ends in an error message.
			SwingUtilities.invokeAndWait(task);
		} catch (Exception e) {
			displayExceptionMessage("Unable to update the entries", e);
		}
	}

	/**
	 * After this call the ListerDialog that loaded the entry is no longer told when the entry
	 * closes.
	 */
	public void removeCloseListener(Entry entry) {
		closeListeners.remove(entry);
	}

	public void updateView() {
		repaint();
	}

	public boolean getDisplayDialogStatus() {
		return displayDialogStatus;
	}

	public void setDisplayDialogStatus(boolean status) {
		setDisplayDialogStatus(status, null);
	}

	public void setDisplayDialogStatus(boolean status, DisplayDialog dialog) {
		displayDialogStatus = status;
		displayDialog = status ? dialog : null;
		// Any DataWBListerDialog passed in becomes the model browser for stepModel, whatever the
		// status.
		if (dialog instanceof DataWBListerDialog) modelBrowser = (DataWBListerDialog) dialog;
	}

	public DisplayDialog getDisplayDialog() {
		return displayDialog;
	}

	public void displayMessage(String message) {
		showMessage(message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	public void displayErrorMessage(String message) {
		showMessage(message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void displayExceptionMessage(String message, Exception e) {
		StringWriter trace = new StringWriter();
		// The dialog shows only the message and the exception's text; the full stack trace goes to
		// standard error.
		e.printStackTrace(new PrintWriter(trace));
		showMessage(message + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		System.err.println(trace);
	}

	private void showMessage(final String message, final String title, final int type) {
		// The owner is looked up on the calling thread, before the dialog is handed on.
		final Component owner = getApplicationFrame();
		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(owner, message, title, type);
			}
		};
		// On the event thread the modal dialog blocks right away; on any other thread it is
		// queued, and the caller does not wait for it.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	public void displayWaitScreen() {
		// The wait window is built once and reused; removeWaitScreen only hides it.
		if (waitScreen == null) {
			waitScreen = new JWindow(getApplicationFrame());
			JLabel label = new JLabel("Please wait...", SwingConstants.CENTER);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			waitScreen.getContentPane().add(label);
			waitScreen.setSize(200, 60);
			waitScreen.setLocationRelativeTo(getApplicationFrame());
		}
		waitScreen.setVisible(true);
	}

	public void removeWaitScreen() {
		if (waitScreen != null) {
			waitScreen.setVisible(false);
		}
	}

	/**
	 * Search > BLAST selected sequence...: the selected sequence of the sequence view (the first
	 * shown one when none is selected) against the server's database; the hits show in a dialog.
	 */
	public void blastSelectedSequence() {
		edu.welsaro.mbt.Sequence sequence = null;
		Vector selected = sequenceViewer.getSelectedSequences();
		Vector rows = sequenceViewer.getSequences();
		// A selected sequence wins; otherwise the sequence of the first cell of the first shown
		// row is used.
		if (selected.size() > 0) {
			sequence = (edu.welsaro.mbt.Sequence) selected.get(0);
		} else if (rows.size() > 0 && ((Cell[]) rows.get(0)).length > 0) {
			sequence = ((Cell[]) rows.get(0))[0].sequence;
		}
		if (sequence == null) {
			displayErrorMessage("Load a sequence first.");
			return;
		}
		try {
			// Only the residues are sent; the sequence name is used just for the result dialog's
			// title.
			DataSet hits = DataService.blastSearch(sequence.getResidues());
			new BlastResultDialog(getApplicationFrame(), sequence.getName(), hits).setVisible(true);
		} catch (Exception e) {
			displayExceptionMessage("Unable to reach the BLAST service.", e);
		}
	}

	/**
	 * Search > PubMed...: asks for keywords and shows the articles holding all of them.
	 */
	public void searchPubmed() {
		String keywords = JOptionPane.showInputDialog(getApplicationFrame(), "Keywords:", "PubMed search", JOptionPane.QUESTION_MESSAGE);
		if (keywords == null || keywords.trim().length() == 0) return;
		try {
			DataSet hits = DataService.pubmedSearch(keywords.trim());
			new PubmedResultDialog(getApplicationFrame(), keywords.trim(), hits).setVisible(true);
		} catch (Exception e) {
			displayExceptionMessage("Unable to reach the PubMed service.", e);
		}
	}

	public WBManager getWBManager() {
		return wbManager;
	}

	/**
	 * Workbench > Open from account...: the account's folders and items in a list dialog.
	 */
	public void openFromAccount() {
		HashMap data = wbManager.getWBList();
		// A null list opens no dialog.
		if (data != null) {
			new WBListDialog(getApplicationFrame(), this, data);
		}
	}

	/**
	 * Workbench > Save to account...: the list is fetched first, for the dialog's folders.
	 */
	public void saveToAccount() {
		// The list is fetched only to check it; when it is null the save dialog does not open.
		if (wbManager.getWBList() != null) {
			new WBSaveDialog(getApplicationFrame(), this, document);
		}
	}

	/**
	 * Workbench > Next model / Previous model: steps the record browser of a workbench PDB item
	 * for as long as it is open, whichever dialog set the display-dialog status since.
	 */
	public void stepModel(boolean next) {
		// isDisplayable is false once the browser has been disposed, so a closed browser is
		// refused instead of stepped.
		if (modelBrowser == null || !modelBrowser.isDisplayable()) {
			displayErrorMessage("Load a workbench structure of several models first.");
			return;
		}
		if (next) {
			// Next calls nextEntry on the browser and Previous calls lastEntry.
			modelBrowser.nextEntry();
		} else {
			modelBrowser.lastEntry();
		}
	}
}
