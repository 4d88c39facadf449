/*
 * A modeless Swing dialog that gathers what to save to a Workbench account: either one loaded
 * entry of the structure document or the current structure view, plus an entity type, a name and a
 * destination folder. The constructor builds absolutely positioned panels, fills the entry list
 * from the document and the folder list from the manager's WB manager, raises the manager's
 * display-dialog flag and shows itself beside the parent frame. Save hides the dialog and hands
 * the checks and the save call to a background thread. Save, Cancel and closing the window each
 * lower the flag and dispose the dialog.
 */
package edu.welsaro.sirius.workbench;

import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.util.Manager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.ellebex.web.actions.WBRequest;

/**
* @(#)WBSaveDialog.java
*
* Provides a dialog for generalized NGBW save functionality
*
*/

public class WBSaveDialog extends JDialog implements DisplayDialog {

	/**
	 * The parent frame is used only for placement; the manager receives the dialog-status flag and
	 * error messages and supplies the WB manager that performs saves.
	 */
	private JFrame parentFrame;
	private Manager parent;
	private StructureDocument structureDocument;

	private WBSaveDialog itself;
	private Container contentPane;
	private JPanel base = new JPanel();
	private JPanel setPanel = new JPanel();
	private JPanel namePanel =  new JPanel();
	private JPanel folderPanel =  new JPanel();
	private JPanel entityPanel = new JPanel();
	private Border emptyBorder;
	private TitledBorder	titledBorder;
	private Border 		border;
	/**
	 * This is the fixed outer size used when placing the dialog, with room for the 300-pixel base
	 * panel and the buttons at y 310.
	 */
	private int width = 330;
	private int height = 370;
	private ButtonGroup	group = new ButtonGroup();
	private JRadioButton	saveLoaded = new JRadioButton("Save loaded entry", true);
	private JRadioButton	saveView = new JRadioButton("Save current structure view", false);
	private JLabel		label = new JLabel("Select:");
	private JComboBox	combo = new JComboBox();
	private JComboBox	folderCombo, entityCombo;
	private JTextField	nameField = new JTextField(30);
	private JLabel		nameLabel = new JLabel("Name:");
	private JButton		cancelButton = new JButton("Cancel");
	private JButton		saveButton = new JButton("Save");
	/**
	 * Index 0 holds a placeholder and the entry names follow in document order, so a size of 1
	 * means nothing is loaded.
	 */
	private Vector 	entries = new Vector();

	public WBSaveDialog(JFrame f, Manager p, StructureDocument s) {
		super(f, "Save data to WB account", false);

		parentFrame = f;
		parent = p;
		structureDocument = s;
		// The flag is raised here, and every path that closes the dialog lowers it again.
		parent.setDisplayDialogStatus(true);
		itself = this;
		contentPane = getContentPane();
		// With a null layout, every component appears only where its setBounds call puts it.
		contentPane.setLayout(null);
		base.setBorder(new BevelBorder(BevelBorder.RAISED));
		base.setBounds(5, 5, 315, 300);
		base.setLayout(null);
		setPanel.setBounds(5, 5, 305, 110);
		setPanel.setLayout(null);
		emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
		titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
													" Select data to be saved ");
		titledBorder.setTitleColor(Color.black);
		titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
		border = BorderFactory.createCompoundBorder(emptyBorder, titledBorder);
		setPanel.setBorder(border);

		entries.add("Select loaded entry");
		for (int i = 0; i < structureDocument.getEntryCount(); i++) {
			Entry e = structureDocument.getEntry(i);
			entries.add(e.getName());
		}
		combo = new JComboBox(entries);
		combo.setBounds(85, 50, 150, 20);
		combo.setVisible(true);
		// When there is only the placeholder, the combo starts disabled; the saveLoaded listener
		// re-enables it only when real entries exist.
		if (entries.size() == 1) {
			combo.setEnabled(false);
		}
		// Any selection, the placeholder included, is copied into the name field as the default
		// name.
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String choice = (String)combo.getSelectedItem();
				nameField.setText(choice);
			}
		});

		label.setForeground(Color.black);
		label.setFont(new Font("Dialog", Font.PLAIN, 11));
		label.setBounds(40, 50, 40, 20);
		label.setVisible(true);

		saveLoaded.setBounds(20, 20, 200, 20);
		saveLoaded.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (entries.size() > 1) {
					combo.setEnabled(true);
				}
			}
		});
		saveView.setBounds(20, 80, 200, 20);
		saveView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				combo.setEnabled(false);
			}
		});
		setPanel.add(label);
		setPanel.add(combo);
		setPanel.add(saveLoaded);
		setPanel.add(saveView);

		// The group makes the two choices mutually exclusive; saveLoaded starts selected, so the
		// entry combo is active by default.
		group.add(saveLoaded);
		group.add(saveView);
		base.add(setPanel);

		entityPanel.setBounds(5, 115, 305, 60);
		entityPanel.setLayout(null);
		emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
		titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(), " Entity type ");
		titledBorder.setTitleColor(Color.black);
		titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
		border = BorderFactory.createCompoundBorder(emptyBorder, titledBorder);
		entityPanel.setBorder(border);
		JLabel entityLabel = new JLabel("Select:");
		entityLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
		entityLabel.setBounds(40, 25, 40, 20);
		// The chosen string is passed as the last argument of saveWBData for loaded entries, while
		// a view save passes null instead.
		Vector choices = new Vector();
		choices.add("Protein");
		choices.add("Nucleic acid");
		entityCombo = new JComboBox(choices);
		entityCombo.setBounds(85, 25, 150, 20);
		entityCombo.setVisible(true);
		entityPanel.add(entityLabel);
		entityPanel.add(entityCombo);
		base.add(entityPanel);

		namePanel.setBounds(5, 175, 305, 60);
		namePanel.setLayout(null);
		emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
		titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(), " Enter name ");
		titledBorder.setTitleColor(Color.black);
		titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
		border = BorderFactory.createCompoundBorder(emptyBorder, titledBorder);
		namePanel.setBorder(border);
		nameLabel.setBounds(40, 25, 40, 20);
		nameField.setBounds(85, 25, 150, 20);
		namePanel.add(nameLabel);
		namePanel.add(nameField);
		base.add(namePanel);
		
		folderPanel.setBounds(5, 235, 305, 60);
		folderPanel.setLayout(null);
		emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
		titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
													" Destination folder in Workbench account ");
		titledBorder.setTitleColor(Color.black);
		titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
		border = BorderFactory.createCompoundBorder(emptyBorder, titledBorder);
		folderPanel.setBorder(border);
		JLabel folderLabel = new JLabel("Select:");
		folderLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
		folderLabel.setBounds(40, 25, 40, 20);
		Vector folders = new Vector();
		// The labels are copied first and the placeholder is inserted at index 0 afterwards. For
		// example, three labels give four items, with the placeholder first.
		Vector content = parent.getWBManager().getFolderLabels();
		for (int i = 0; i < content.size(); i++) {
			folders.add(content.get(i));
		}
		folders.add(0, "Folder in your account");
		folderCombo = new JComboBox(folders);
		folderCombo.setBounds(85, 25, 150, 20);
		folderCombo.setVisible(true);
		// With no folders, only the placeholder remains, and process rejects it.
		if (folders.size() == 1) {
			folderCombo.setEnabled(false);
		}
		folderPanel.add(folderLabel);
		folderPanel.add(folderCombo);
		base.add(folderPanel);

		saveButton.setBounds(70, 310, 80, 25);
		saveButton.setVisible(true);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				process();
			}
		});
		cancelButton.setBounds(190, 310, 80, 25);
		cancelButton.setVisible(true);
		// Cancel performs the same teardown as closing the window.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setVisible(false);
				parent.setDisplayDialogStatus(false);
				dispose();
			}
		});

		contentPane.add(base);
		contentPane.add(saveButton);
		contentPane.add(cancelButton);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				parent.setDisplayDialogStatus(false);
				dispose();
			}
		});

		/* Get screen dimensions and set location of window accordingly
		 * Window will be place to the right of Hybrid, or if that's too wide
		 * than to the right edge of screen
		 */
		Dimension dim = getToolkit().getScreenSize();
		if (parentFrame == null) {
			setBounds(0, 0, width, height);
		} else {
			// When the dialog would pass the right screen edge beside the parent, it is pinned
			// against that edge.
			if ((parentFrame.getX() + parentFrame.getWidth() + width) > dim.getWidth()) {
				// For example, with a parent at x 800 and width 600 on a 1280-wide screen,
				// 800+600+330 is 1730, which exceeds 1280, so x becomes 950 with the top aligned
				// to the parent; otherwise the dialog sits at the parent's right edge.
				setBounds((dim.width - width), parentFrame.getY(), width, height);
			} else {
				setBounds((parentFrame.getX() + parentFrame.getWidth()),
						   parentFrame.getY(), width, height);
			}
		}
		setResizable(false);
		setVisible(true);
	}

	/**
	 * The dialog is hidden and the checks run on a new thread, while this thread lowers the flag
	 * and disposes right after start; the dispose and flag calls inside run repeat that teardown.
	 */
	private void process() {
		try {
			setVisible(false);
			Thread runner = new Thread() {
				public void run() {
					// Check to see if folder is selected
					String folder = (String)folderCombo.getSelectedItem();
					// The placeholder starts with "Folder in", so leaving it selected, including
					// when the combo is disabled, ends the save with an error.
					if (folder.startsWith("Folder in")) {
						parent.displayErrorMessage("Select a valid folder and try again");
						parent.setDisplayDialogStatus(false);
						dispose();
						return;
					}
					// An empty name is rejected, but a name of only spaces passes this check.
					if (nameField.getText() != null && nameField.getText().length() != 0) {
						if (saveLoaded.isSelected()) {
							String name = (String) combo.getSelectedItem();
							// Check to see if a valid entry is selected
							if (name.startsWith("Select")) {
								parent.displayErrorMessage("You must select a loaded entry");
								return;
							}
							Entry entry = structureDocument.getEntryByName(name);
							String id = null;
							WBManager m = parent.getWBManager();
							// The WB manager reports the entry's Workbench id and the folder label
							// it is stored under, if any; an entry stored under another folder is
							// refused.
							if (m != null) {
								id = m.getWorkbenchId(entry);
								String label = m.getFolderLabel(entry);
								// For now, don't support saving the same item to multiple folders
								if (label != null && !label.equals(folder)) {
									parent.displayErrorMessage("Saving an existing item to an " +
															   "additional folder is not yet " +
															   "supported. Please save to the same " +
															   "folder where it's located");
									return;
								}
								// If the name from the server is the same as the name that the user
								// input then we're updating this item, not saving as.
								if (id != null && !m.getLabelForId(id).equals(nameField.getText().trim())) {
									id = null;
								}
							}
							// Check if the item exists in a deleted folder
							if (folder == null) {
								parent.displayErrorMessage("Unable to save data to a " +
														   "non-existent folder. Create a folder at " +
														   "NGBW website and try again");
								return;
							}
							// Types 0 and 1 are saved as a structure, and type 2 as a sequence or
							// an alignment depending on its sequence count; any other type saves
							// nothing. For example, a sequence entry holding 3 sequences is saved
							// as TYPE_SEQUENCE_ALIGNMENT.
							int type = entry.TYPE;
							if (type == 0 || type == 1) {
								parent.getWBManager().saveWBData(WBRequest.TYPE_STRUCTURE, nameField.getText(),
																	 entry, id, folder, (String)entityCombo.getSelectedItem());
							} else if (type == 2) {
								// The cast relies on type 2 entries being SequenceEntry instances.
								SequenceEntry se = (SequenceEntry) entry;
								if (se.getSequenceCount() == 1) {
									parent.getWBManager().saveWBData(WBRequest.TYPE_SEQUENCE, nameField.getText(),
																		 entry, id, folder,
																		 (String)entityCombo.getSelectedItem());
								} else {
									parent.getWBManager().saveWBData(WBRequest.TYPE_SEQUENCE_ALIGNMENT, nameField.getText(),
																		 entry, id, folder,
																		 (String)entityCombo.getSelectedItem());
								}
							}
						} else {
							// Code to save current view
							parent.getWBManager().saveWBData(WBRequest.TYPE_VIEW, nameField.getText(),
																 null, null, folder, null);
						}
					} else {
						// Code to display error about entering name
						parent.displayErrorMessage("Select a name and try again");
						parent.setDisplayDialogStatus(false);
						dispose();
						return;
					}
				}
			};
			runner.start();
			parent.setDisplayDialogStatus(false);
			dispose();
		} catch (Exception e) {
			parent.setDisplayDialogStatus(false);
			dispose();
			parent.displayExceptionMessage("Exception in saving data", e);
		}
	}

	/**
	 * This implements the DisplayDialog callback and does nothing with a pick, since every choice
	 * is read from the dialog's own components.
	 */
	public void processPick(String data, StructureComponent structureComponent) {
    }
}
