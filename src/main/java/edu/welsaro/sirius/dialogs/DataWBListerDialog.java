/*
 * Lists the models held in one text buffer and lets the user load, unload or step through them as
 * named entries. The constructor builds the record set, layout, handlers and placement in one
 * pass, and shows the dialog only when there is at least one row. Each load parses the chosen
 * row's model from content, names it from parentLabel and the row, hands it to the manager and
 * stores it in entries; removal unregisters the entry and clears its slot. nextEntry and lastEntry
 * move the lowest loaded model one row down or up.
 */
package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanelCallable;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.FileEntryLoader;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;

public class DataWBListerDialog extends JDialog implements ResultPanelCallable, ListerDialog, DisplayDialog
{
	private Container contentPane;
	private JDialog self;

	private int width = 300;
	private int height = 350;

	private ResultPanel contentPanel;

	private String workingDir = ".";

	private Vector searchTypes;

	private Manager parent;
	private JFrame parentFrame;
	/**
	 * The whole text is passed to the parser on every load, with the row number selecting the
	 * model.
	 */
	private String content;
	private StructureDocument structureDocument;

	private JPanel base = new JPanel();

	private JPanel buttonPanel = new JPanel();
	private JButton loadButton = new JButton("Load");
	private JButton removeButton = new JButton("Remove");
	private JButton closeButton = new JButton("Close");


	private String initialTitle = "Record browser - available records";

	private HashMap replacement;

	private String parentLabel;

	private DataSet set;

	private String filename;

	private File file;

	private FileEntryLoader loader;

	/**
	 * One slot per row; non-null means loaded. It stays null unless the constructor finds at least
	 * one row.
	 */
	private Entry[] entries;

	/**
	 * data holds one description string per model, and its order defines the row numbers that are
	 * later used as model indices.
	 */
	public DataWBListerDialog(JFrame f, Manager p, StructureDocument d,
							  String content, Vector data, String parentLabel)
	{
		super(f, "Record browser", false);

		parent = p;
		this.content = content;
		this.parentLabel = parentLabel;
		structureDocument = d;

		set = new DataSet();

		for (int j = 0; j < data.size(); j++)
		{
			// Row index as the block id: "0", "1" and so on.
			DataBlock block = new DataBlock(new Integer(j).toString());
			block.setDescription((String)data.get(j));
			set.addData(block);
		}

		searchTypes = new Vector();
		searchTypes.add("No.");
		searchTypes.add("Description");

		parentFrame = parent.getApplicationFrame();

		contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		self = this;

		base.setBorder(new BevelBorder(BevelBorder.LOWERED));

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				structureDocument.parent.setDisplayDialogStatus(false);
				setVisible(false);

				dispose();
			}
		});

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Dimension size = getSize();
				if (contentPanel == null)
				{
					return;
				}

				contentPanel.resizePanel(size);
			}
		});

		contentPane.add(base, "Center");
		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BorderLayout());

		JPanel borderPanel = new JPanel();
		borderPanel.setLayout(new BorderLayout());
		borderPanel.add(new JSeparator(), BorderLayout.NORTH);

		lowerPanel.add(borderPanel, BorderLayout.NORTH);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));

		loadButton.setPreferredSize(new Dimension(80, 25));
		loadButton.setVisible(true);
		loadButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					if (contentPanel == null)
						return;

					if (contentPanel.getSelectedRowCount() > 0)
						loadSelection();
				}
			});

		removeButton.setPreferredSize(new Dimension(80, 25));
		removeButton.setVisible(true);
		removeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					if (contentPanel == null)
						return;

					if (contentPanel.getSelectedRowCount() > 0)
						removeSelection();
				}
			});

		closeButton.setPreferredSize(new Dimension(80, 25));
		closeButton.setVisible(true);
		closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The Close button and the window frame both clear the display dialog status.
					structureDocument.parent.setDisplayDialogStatus(false);

					setVisible(false);
					dispose();
				}
			});

		buttonPanel.add(loadButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(closeButton);

		lowerPanel.add(buttonPanel, BorderLayout.CENTER);

		contentPane.add(lowerPanel, "South");

		if ((set != null) && (set.size() > 0))
		{
			setData(set);
			setTitle("Available records: "+set.size());
			entries = new Entry[set.size()];
			parent.removeWaitScreen();
			Dimension dim = getToolkit().getScreenSize();

			if (parentFrame == null)
			{
				// Without an application frame the dialog is placed at (400, 0) instead of beside
				// the frame.
				setLocation(400, 0);
			}
			else if ((parentFrame.getWidth() + width) > dim.getWidth())
			{
				setBounds((int)dim.getWidth()-width, parentFrame.getY(), width, height);
			}
			else
			{
				setBounds(parentFrame.getX()+parentFrame.getWidth(), parentFrame.getY(), width, height);
			}

			setSize(width, height);

			setVisible(true);
		}
		else
		{
			// An empty description list leaves the dialog disposed and never shown.
			parent.displayErrorMessage("Nothing to display: no records found");

			dispose();
			return;
		}
	}

	/**
	 * Only the first call builds the panel and swaps it in for the placeholder.
	 */
	public void setData(DataSet set)
	{
		if (contentPanel != null)
			return;

		contentPanel = new ResultPanel(this, set, parent, ResultPanel.NAVIGATION_TABLE, searchTypes, replacement);

		contentPane.remove(base);

		contentPane.add(contentPanel, "Center");
	}

	/**
	 * Already loaded rows are skipped; each new row is parsed from content, named, registered with
	 * the manager and marked loaded.
	 */
	public void loadSelection()
	{
		int[] selection = contentPanel.getSelectedRows();

		if (selection.length == 0)
			return;

		for (int i = 0; i < selection.length; i++)
		{
			int row = selection[i];

			if (row < set.size())
			{
				if (entries[row] != null)
					continue;

				Entry e = IOHandler.loadPDBFromString(content, row);

				// entry name: parent label cut to 6 characters plus the model number
				String n = parentLabel;

				if (n.length() > 6)
				   n = n.substring(0, 6);

				// With parentLabel "structure" and row 3 the name becomes "struct$MODEL3".
				e.setName(n+"$MODEL"+row);

				parent.addEntry(e, true);
				entries[row] = e;
				contentPanel.setSelection(true, row);
			}
		}

		contentPanel.clearRowSelection();
	}

	/**
	 * Unregisters the close listener before removing the entry from the document, then frees the
	 * slot so the row can be reloaded.
	 */
	public void removeSelection()
	{
		int[] selection = contentPanel.getSelectedRows();

		if (selection.length == 0)
			return;

		for (int i = 0; i < selection.length; i++)
		{
			int row = selection[i];

			if (row < set.size())
			{
				if (entries[row] == null)
					continue;

				structureDocument.parent.removeCloseListener(entries[row]);
				structureDocument.removeEntry(entries[row]);
				entries[row] = null;

				contentPanel.setSelection(false, row);
			}
		}

		contentPanel.clearRowSelection();
	}

	/**
	 * Identity match: clears every slot holding this exact entry object and unmarks its row.
	 */
	public void removeEntry(Entry entry)
	{
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i] == entry)
			{
				entries[i] = null;
				contentPanel.setSelection(false, i);
			}
		}

		contentPanel.clearRowSelection();
	}

	public void setNumberOfHits(int n)
	{
	}

	public void processPick(String name, StructureComponent comp)
	{
	}

	/**
	 * Only the lowest loaded row is considered. With 4 rows and row 1 loaded, row 1 is unloaded
	 * and row 2 is loaded. If row 2 was already loaded, row 1 is still unloaded and the method
	 * returns before clearing the table selection.
	 */
	public void nextEntry()
	{
		int next = -1;
		int target = -1;

		for (int i = 0; i < entries.length; i++)
		{
			Entry e = entries[i];

			if (e != null)
			{
				target = i;
				next = i + 1;
				break;
			}
		}

		// next equals entries.length only when the lowest loaded row is the last row. With nothing
		// loaded, next stays -1 and passes this test.
		if (next >= entries.length)
		{
			parent.displayMessage("No more entries.");
			return;
		}

		// With nothing loaded, exactly one selected row is required, and that row is loaded as the
		// starting model.
		if (target == -1)
		{
			int[] selection = contentPanel.getSelectedRows();

			if (selection.length != 1)
			{
				parent.displayMessage("Only one item must be selected");
				return;
			}

			next = selection[0];

			if (entries[next] != null)
				return;

			Entry e = IOHandler.loadPDBFromString(content, next);
			// Same six-character label rule as in loadSelection.
			e.setName((parentLabel.length() > 6 ? parentLabel.substring(0, 6) : parentLabel)+"$MODEL"+next);

			parent.addEntry(e, true);
			entries[next] = e;

			contentPanel.setSelection(true, next);

			contentPanel.clearRowSelection();
		}
		else
		{
			structureDocument.parent.removeCloseListener(entries[target]);
			structureDocument.removeEntry(entries[target]);
			entries[target] = null;

			contentPanel.setSelection(false, target);

			// Reaching this return leaves the target unloaded and the neighbour as it was, so one
			// fewer row is loaded.
			if (entries[next] != null)
				return;

			Entry e = IOHandler.loadPDBFromString(content, next);
			e.setName((parentLabel.length() > 6 ? parentLabel.substring(0, 6) : parentLabel)+"$MODEL"+next);
			parent.addEntry(e, true);
			entries[next] = e;

			contentPanel.setSelection(true, next);

			contentPanel.clearRowSelection();
		}
	}

	/**
	 * Mirror of nextEntry: the lowest loaded row is swapped for the row above it, so if row 2 is
	 * loaded it is unloaded and row 1 is loaded.
	 */
	public void lastEntry()
	{
		int last = -1;
		int target = -1;

		for (int i = 0; i < entries.length; i++)
		{
			Entry e = entries[i];

			if (e != null)
			{
				target = i;
				last = i - 1;
				break;
			}
		}

		// Returns silently when the lowest loaded row is row 0; with nothing loaded, the selected
		// row is loaded.
		if (target != -1 && last < 0)
			return;

		if (target == -1)
		{
			int[] selection = contentPanel.getSelectedRows();

			if (selection.length != 1)
			{
				parent.displayMessage("Only one item must be selected");
				return;
			}

			last = selection[0];

			if (entries[last] != null)
				return;

			Entry e = IOHandler.loadPDBFromString(content, last);
			e.setName((parentLabel.length() > 6 ? parentLabel.substring(0, 6) : parentLabel)+"$MODEL"+last);

			parent.addEntry(e, true);
			entries[last] = e;

			contentPanel.setSelection(true, last);

			contentPanel.clearRowSelection();
		}
		else
		{
			structureDocument.parent.removeCloseListener(entries[target]);
			structureDocument.removeEntry(entries[target]);
			entries[target] = null;

			contentPanel.setSelection(false, target);

			if (entries[last] != null)
				return;

			Entry e = IOHandler.loadPDBFromString(content, last);
			e.setName((parentLabel.length() > 6 ? parentLabel.substring(0, 6) : parentLabel)+"$MODEL"+last);
			parent.addEntry(e, true);
			entries[last] = e;

			contentPanel.setSelection(true, last);

			contentPanel.clearRowSelection();
		}

	}

	public void setSelectedIndices(Vector v)
	{
	}
}
