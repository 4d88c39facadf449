/*
 * Lists the records of a multi-record file or URL in a table and lets the user load or unload
 * single records as application entries. initialize builds the record set from the given
 * descriptions and puts a placeholder in the centre. setData then swaps the placeholder for a
 * ResultPanel, and the dialog is sized and shown. The entries array, one slot per row, tracks
 * which rows are loaded: loadSelection fills slots through the loader, while removeSelection and
 * removeEntry clear them and update the row marks. With no source or no records the dialog
 * disposes itself without being shown.
 */
package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.ResultPanelCallable;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.FileEntryLoader;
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
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;

public class DataListerDialog extends JDialog implements ResultPanelCallable, ListerDialog
{
	private Container contentPane;
	private JDialog self;

	private int width = 300;
	private int height = 350;

	/**
	 * Stays null until setData runs, which is why the button and resize handlers check it first.
	 */
	private ResultPanel contentPanel;

	private String workingDir = ".";

	private Vector searchTypes;

	private Manager parent;
	private JFrame parentFrame;
	private StructureDocument structureDocument;

	private JPanel base = new JPanel();

	private JPanel buttonPanel = new JPanel();
	private JButton loadButton = new JButton("Load");
	private JButton removeButton = new JButton("Remove");
	private JButton closeButton = new JButton("Close");


	private String initialTitle = "Record browser - available records";

	private HashMap replacement;

	private String parentId;

	private DataSet set;

	private String filename;

	private File file;

	private URL url;

	private Vector data;

	private FileEntryLoader loader;

	/**
	 * Indexed by table row; a non-null slot means that row's record is loaded. It is sized in
	 * initialize once the set is known.
	 */
	private Entry[] entries;

	/**
	 * Reads records from a local file; the other constructor reads from a URL, and initialize
	 * picks the source by which one is non-null.
	 */
	public DataListerDialog(JFrame f, Manager p, StructureDocument d, FileEntryLoader loader,
							Vector data, File file)
	{
		super(f, "Record browser", false);


		parent = p;
		this.loader = loader;
		this.file = file;
		structureDocument = d;
		this.data = data;

		initialize();

	}

	public DataListerDialog(JFrame f, Manager p, StructureDocument d, FileEntryLoader loader,
							Vector data, URL url)
	{
		super(f, "Record browser", false);

		parent = p;
		this.loader = loader;
		this.url = url;
		structureDocument = d;
		this.data = data;

		initialize();
	}

	private void initialize()
	{
		if (file != null)
		{
			String fname = file.toString();

			// Keeps the text after the last separator, so "/data/run.pdb" gives "run.pdb"; with no
			// separator lastIndexOf gives -1 and the whole name is kept.
			int index = fname.lastIndexOf(File.separator);

			filename = fname.substring(index+1);

			long length = file.length();

			// Files over 5,000,000 bytes show a wait screen; both result branches below call
			// removeWaitScreen.
			if (length > 5000000L)
			{
				parent.displayWaitScreen();
			}
		}
		else if (url != null)
		{
			filename = "PDB entry";
		}
		else
		{
			// With neither a file nor a URL there is nothing to list, so the dialog is disposed
			// before any UI is built.
			parent.displayErrorMessage("No data found in the PDB record");
			dispose();
			return;
		}

		set = new DataSet();

		// Each description becomes a block whose id is its row index as text ("0", "1" and so on),
		// so row numbers also serve as record indices for the loader.
		for (int j = 0; j < data.size(); j++)
		{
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
				setVisible(false);

				dispose();
			}
		});

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Dimension size = getSize();
				// Resize events can arrive before the table exists.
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
			setTitle(filename+" - available records"+": "+set.size());
			entries = new Entry[set.size()];
			parent.removeWaitScreen();
			Dimension dim = getToolkit().getScreenSize();

			if (parentFrame == null)
			{
				setLocation(0, 0);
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
			parent.removeWaitScreen();
			parent.displayErrorMessage("Nothing to display: no records found");
			dispose();
			return;
		}
	}

	/**
	 * Only the first call builds the panel, which replaces the bevelled placeholder in the centre
	 * region.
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
	 * Rows that already hold an entry are skipped, so pressing Load twice does not add a record
	 * twice. Each new entry goes to the manager and its row is marked loaded.
	 */
	public void loadSelection()
	{
		int[] selection = contentPanel.getSelectedRows();

		if (selection.length == 0)
			return;

		for (int i = 0; i < selection.length; i++)
		{
			int row = selection[i];

			// Keeps the row inside the entries array, which has one slot per data block.
			if (row < set.size())
			{
				if (entries[row] != null)
					continue;

				Entry e = null;

				if (file != null)
				{
					e = loader.load(file, row);
				}
				else if (url != null)
				{
					e = loader.load(url, row);
				}

				parent.addEntry(e, true);
				entries[row] = e;
				contentPanel.setSelection(true, row);
			}
		}

		contentPanel.clearRowSelection();
	}

	/**
	 * The close listener is removed before the entry leaves the document; the slot is then cleared
	 * so the row can be loaded again.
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
	 * Matches by identity, so only the exact objects stored by loadSelection clear their slots and
	 * row marks.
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

	public void setSelectedIndices(Vector v)
	{
	}
}
