package edu.welsaro.sirius.util;

import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.EntryFactory;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.rasmol.RasmolReader;
import edu.welsaro.sirius.viewers.StructureViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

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
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The applet: builds the main window and holds the loaded entries, the views and the open dialog.
 */
public class Manager extends JApplet {
	private StructureDocument document;
	private JTextField commandLine;
	private JPanel structureArea;
	private JPanel sequenceArea;
	private JPanel builderArea;
	private JPanel entriesArea;
	private JWindow waitScreen;
	private boolean displayDialogStatus = false;
	private DisplayDialog displayDialog;
	private StructureViewer structureViewer;
	private RasmolReader rasmolReader;

	public void init() {
		if (getParameter("servletHost") != null) {
			DataService.servletHost = getParameter("servletHost");
		}
		document = new StructureDocument(this);

		structureArea = createArea("Structure");
		sequenceArea = createArea("Sequences");
		builderArea = createArea("Builder");
		entriesArea = createArea("Entries");
		commandLine = new JTextField();
		commandLine.setName("commandLine");

		structureViewer = new StructureViewer(this);
		structureArea.add(structureViewer.getGeometryViewer(), BorderLayout.CENTER);
		rasmolReader = new RasmolReader(structureViewer);
		commandLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runCommand(commandLine.getText().trim());
			}
		});

		JSplitPane views = new JSplitPane(JSplitPane.VERTICAL_SPLIT, structureArea, sequenceArea);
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
		openItem.addActionListener(e -> openFile());
		fileMenu.add(openItem);

		JMenu sequenceMenu = new JMenu("Sequence");
		menuBar.add(sequenceMenu);

		JMenu buildMenu = new JMenu("Build");
		menuBar.add(buildMenu);

		JMenu workbenchMenu = new JMenu("Workbench");
		menuBar.add(workbenchMenu);

		JMenu searchMenu = new JMenu("Search");
		menuBar.add(searchMenu);

		setJMenuBar(menuBar);
	}

	/**
	 * File > Open...: the chosen file is loaded by the first loader that takes it.
	 */
	public void openFile() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
			openFile(chooser.getSelectedFile());
		}
	}

	public void openFile(File file) {
		Entry entry = null;
		try {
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

	/**
	 * Runs one line of the command line; an error the reader returns (or throws) is shown.
	 */
	private void runCommand(String line) {
		if (line.length() == 0) {
			return;
		}
		commandLine.setText("");
		try {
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
		return (window instanceof JFrame) ? (JFrame) window : null;
	}

	public void addEntry(Entry entry, boolean show) {
		document.addEntry(entry);
		if (show && entry instanceof StructureEntry) {
			structureViewer.addStructure(((StructureEntry) entry).getStructure(), entry.getName());
		}
	}

	public void clearEntries(boolean confirm) {
		while (document.getEntryCount() > 0) {
			Entry entry = document.getEntry(0);
			if (entry instanceof StructureEntry) {
				Structure structure = ((StructureEntry) entry).getStructure();
				structureViewer.removeStructure(structure);
				rasmolReader.clear(structure);
			}
			document.removeEntry(entry);
		}
	}

	public void removeCloseListener(Entry entry) {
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
		e.printStackTrace(new PrintWriter(trace));
		showMessage(message + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		System.err.println(trace);
	}

	private void showMessage(final String message, final String title, final int type) {
		final Component owner = getApplicationFrame();
		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(owner, message, title, type);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	public void displayWaitScreen() {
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
}
