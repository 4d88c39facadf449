/*
 * Shows a user's saved workbench entries as a tree of folders and data items, and lets the user
 * load, delete or close from a row of buttons. The constructor flattens the folder-to-entries map
 * into the items and folders lists, then createTree builds the tree model from those lists and the
 * map. loadSelected and deleteSelected both read the current tree selection and turn each selected
 * path into DataNode objects. Loading hands each enabled node to the workbench manager on its own
 * thread. Deleting and updateContent fetch a fresh list from the manager and rebuild the tree,
 * closing the dialog once nothing remains.
 */
package edu.welsaro.sirius.workbench;

import edu.welsaro.sirius.util.DataService;
import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.ellebex.web.actions.WBRequest;

/**
 * Swing panel holding the entry tree in a scroll pane at the centre and a fixed-layout button bar
 * at the south.
 */
public class WBListPanel extends JPanel {
	private Manager callable;
	/**
	 * Flattened entry records from every folder; createTree sizes its node array from this list's
	 * size.
	 */
	private Vector items = new Vector();
	private Vector folders = new Vector();
	private JTree tree;
	private DefaultTreeModel model;
	private Vector selectedNodes = new Vector();
	private WBListDialog dialog;
	/**
	 * Every tree node in creation order, with the root at index 0; each FolderNode and DataNode
	 * stores its index here as its id.
	 */
	private Object[] nodes;
	private HashMap data;
	/**
	 * Light grey used as the text colour for entries whose format cannot be loaded.
	 */
	private Color disabled = new Color(0.8f, 0.8f, 0.8f);
	private JScrollPane sp = new JScrollPane();
	private JPanel panel = new JPanel();
	private JButton buttonLoad = new JButton("Load");
	private JButton buttonDelete = new JButton("Delete");
	private JButton buttonCancel = new JButton("Close");

	private final ImageIcon nodeVisible = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/tree_visible.gif"));

	private final ImageIcon nodeInvisible = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/tree_invisible.gif"));

	private final ImageIcon PARENT_OPEN = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/parent_open.gif"));
	private final ImageIcon PARENT_CLOSED = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/parent_closed.gif"));

	private final ImageIcon STRUCTURES_OPEN = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/distance_open.gif"));
	private final ImageIcon STRUCTURES_CLOSED = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/distance_closed.gif"));

	private final ImageIcon SEQUENCES_OPEN = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/hb_open.gif"));
	private final ImageIcon SEQUENCES_CLOSED = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/hb_closed.gif"));

	private final ImageIcon VIEWS_OPEN = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/bumps_open.gif"));
	private final ImageIcon VIEWS_CLOSED = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/bumps_closed.gif"));

	private final ImageIcon LEAF = new ImageIcon(getClass().getResource("/edu/welsaro/sirius/monitors/labels_closed.gif"));

	private DefaultMutableTreeNode rootNode;

	private boolean[] expanded = new boolean[4];

	/**
	 * Each map key is a folder name whose value is a Vector of String[] entry records; folder
	 * order follows the map's key iteration order.
	 */
	public WBListPanel(Manager manager, HashMap data, WBListDialog listDialog){
		callable = manager;
		dialog=listDialog;
		this.data=data;
		setLayout(new BorderLayout());
		Set keys = data.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Vector v = (Vector) data.get(name);
			items.addAll(v);
			folders.add(name);
		}
		createTree();
		sp.getViewport().add(tree);
		tree.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(sp, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(250, 45));
		// With a null layout the buttons keep absolute bounds: three 70-pixel buttons at x 10, 90
		// and 170 leave 10-pixel gaps inside the 250-pixel bar.
		panel.setLayout(null);
		buttonLoad.setBounds(10, 10, 70, 25);
		buttonLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadSelected();
			}
		});
		buttonDelete.setBounds(90, 10, 70, 25);
		buttonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});
		buttonCancel.setBounds(170, 10, 70, 25);
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Resets the manager's dialog flag before disposing, so the manager no longer
				// treats the list dialog as shown.
				callable.setDisplayDialogStatus(false);
				dialog.dispose();
			}
		});
		panel.add(buttonLoad);
		panel.add(buttonDelete);
		panel.add(buttonCancel);
		add(panel, BorderLayout.SOUTH);
		setVisible(true);
	}

	public void loadSelected(){
		Object[] paths=tree.getSelectionPaths();
		if(paths==null){
			return;
		}
		Vector selectedNodes=new Vector();
		for(int i = 0; i< paths.length; i++){
			// A path runs from the root down to the clicked node, so every DataNode along it is
			// collected and folder nodes are skipped.
			Object[] elements=((TreePath)paths[i]).getPath();
			DataNode currentNode = null;
			for(int j = 0; j< elements.length; j++){
				DefaultMutableTreeNode t=(DefaultMutableTreeNode)elements[j];
				try{
					currentNode=(DataNode)t.getUserObject();
					selectedNodes.add(currentNode);
				} catch (ClassCastException ex) {};
			}
		}
		for(int i=0;i<selectedNodes.size();i++){
			final DataNode node=(DataNode)selectedNodes.get(i);
			// Entries marked disabled by createTree (unsupported formats) are skipped rather than
			// treated as an error.
			if(!node.enabled){
				continue;
			}
			int type=node.type;
			if(type<0){
				callable.displayErrorMessage("Category labels do not correspond to any data. Please select an actual data entry.");
				return;
			}
			// Each load runs on its own thread, so the button handler returns at once and the
			// Swing event thread is not held while the entry loads.
			Thread runner=new Thread(){
				public void run() {
					callable.getWBManager().loadWBEntry(node.identifier, node.m_name, node.type);
				}
			};
			runner.start();
		}
	}

	public void deleteSelected(){
		Object[] paths=tree.getSelectionPaths();
		if(paths==null){
			return;
		}
		Vector selectedNodes=new Vector();
		for(int i = 0; i< paths.length; i++){
			Object[] elements=((TreePath)paths[i]).getPath();
			DataNode currentNode = null;
			// Keeps only the deepest DataNode on the path; if the path holds only folder nodes
			// currentNode stays null and the delete is refused.
			for(int j = 0; j< elements.length; j++){
				DefaultMutableTreeNode t=(DefaultMutableTreeNode)elements[j];
				try{
					currentNode=(DataNode)t.getUserObject();
				} catch (ClassCastException ex) {};
			}
			if(currentNode==null){
				callable.displayErrorMessage("Category labels do not correspond to any data. Please select an actual data entry.");
				return;
			}
			selectedNodes.add(currentNode);
		}
		// Selection is single-path, so index 0 is the one node named in the confirmation prompt.
		DataNode firstNode=(DataNode)selectedNodes.get(0);
		if(JOptionPane.showConfirmDialog(dialog.getParent(),"Are you sure you want to delete "+firstNode.getName()+"?","Delete confirmation",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
			for(int i=0;i<selectedNodes.size();i++){
				DataNode node=(DataNode)selectedNodes.get(i);
				int type=node.type;
				String name=node.m_name;
				String id=node.identifier;
				ObjectOutputStream objOut;
				InputStream in;
				HashMap output=null;
				WBRequest out;
				try{
					// Sends the delete as a gzip-compressed serialized WBRequest posted to the
					// dispatcher servlet, carrying the credentials from the manager's parameters
					// and the entry's type and identifier.
					URL servletURL = new URL(DataService.servletHost+"dispatcher");
					URLConnection connection = servletURL.openConnection();
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-type", "application/octet-stream");
					out = new WBRequest(callable.getParameter("username"), callable.getParameter("password"), WBRequest.ACTION_DELETE, name);
					out.type = type;
					out.identifier = id;
					objOut = new ObjectOutputStream(new GZIPOutputStream(connection.getOutputStream()));
					objOut.writeObject(out);
					objOut.flush();
					objOut.close();
					try{
						in = new GZIPInputStream(connection.getInputStream());
						byte[] buffer = new byte[4096];
						// The response body is read to the end and discarded, and any failure
						// while reading it is ignored; success is judged only by refetching the
						// list below.
						while(in.read(buffer) != -1){}
						in.close();
					}catch(Exception ee){}
					output=callable.getWBManager().getWBList();
				}catch(Exception e){
					e.printStackTrace();
					callable.displayExceptionMessage("Unable to delete data from your WB account", e);
					return;
				}
				// An empty or missing list means the account has nothing left, so the dialog
				// closes instead of showing an empty tree.
				if(output==null||output.size()==0){
					callable.displayMessage("No saved entries remain in your account");
					callable.setDisplayDialogStatus(false);
					dialog.dispose();
					return;
				}
				// createTree makes a new JTree object, so the old one must be removed from the
				// viewport and the new one added and given its border again.
				sp.getViewport().remove(tree);
				data=output;
				createTree();
				sp.getViewport().add(tree);
				tree.setBorder(new EmptyBorder(5, 5, 5, 5));
			}
			repaint();
			callable.updateView();
		}
	}
	
	/**
	 * Refetches the saved list and rebuilds items and folders before rebuilding the tree, so new
	 * folders and entries appear; on a fetch exception the current tree is kept unchanged.
	 */
	public void updateContent(){
		HashMap output=null;
		try{
			output=callable.getWBManager().getWBList();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		if(output==null||output.size()==0){
			callable.displayMessage("No saved entries remain in your account");
			callable.setDisplayDialogStatus(false);
			dialog.dispose();
			return;
		}
		items = new Vector();
		folders = new Vector();
		data = output;
		Set keys = data.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Vector v = (Vector) data.get(name);
			items.addAll(v);
			folders.add(name);
		}
		sp.getViewport().remove(tree);
		data=output;
		createTree();
		sp.getViewport().add(tree);
		tree.setBorder(new EmptyBorder(5, 5, 5, 5));
		repaint();
		callable.updateView();
	}

	private void createTree() {
		// One slot for the root, one per folder and one per entry; for example two folders holding
		// 3 and 1 entries give 2 + 4 + 1 = 7 slots, and entries of unknown type leave their slots
		// null.
		int length = data.size() + items.size() + 1;
		nodes = new Object[length];
		int counter = 0;
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(new FolderNode(0, "Data Folders"));
		DefaultMutableTreeNode parent = top;
		nodes[counter++] = top;
		rootNode = top;
		DefaultMutableTreeNode node = null;
		for (int i = 0; i < folders.size(); i++) {
			String folder = (String) folders.get(i);
			// Entries are looked up by folder name in data, so each name in folders should be a
			// key of the current map.
			Vector entries = (Vector) data.get(folder);
			if (entries == null || entries.size() == 0) {
				// A folder with no entries still appears as a childless node under the root.
				DefaultMutableTreeNode n = new DefaultMutableTreeNode(new FolderNode(counter, folder));
				top.add(n);
				nodes[counter++] = n;
				parent = n;
				continue;
			}
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(new FolderNode(counter, folder));
			top.add(n);
			nodes[counter++] = n;
			parent = n;
			for (int j = 0; j < entries.size(); j++) {
				// Each record is read by position: 0 identifier, 1 label, 2 format, 3 type name, 4
				// folder name.
				String[] item = (String[]) entries.get(j);
				String id = item[0];
				String label = item[1];
				String format = item[2];
				String type = item[3];
				String folderName = item[4];
				DefaultMutableTreeNode nn = null;
				// The type name picks the request type constant, and the format decides whether
				// the node is enabled; for example a structure in PDB is loadable, while a
				// structure in any format outside PDB, MMCIF and MOL2 is shown grey.
				if (type.equals("structure")) {
					DataNode dn = new DataNode(counter, id, label, folderName, WBRequest.TYPE_STRUCTURE);
					if (format.equals("PDB") || format.equals("MMCIF")||format.equals("MOL2")) {
						dn.enabled = true;
					}
					nn = new DefaultMutableTreeNode(dn);
				} else if (type.equals("sequence")) {
					DataNode dn = new DataNode(counter, id, label, folderName, WBRequest.TYPE_SEQUENCE);
					if (format.equals("ALN") || format.equals("FASTA") || format.equals("MSF") || format.equals("GENBANK") || format.equals("UNIPROT")) {
						dn.enabled = true;
					}
					nn = new DefaultMutableTreeNode(dn);
				} else if (type.equals("sequence_alignment")) {
					DataNode dn = new DataNode(counter, id, label, folderName, WBRequest.TYPE_SEQUENCE_ALIGNMENT);
					if (format.equals("ALN") || format.equals("FASTA") || format.equals("MSF")) {
						dn.enabled = true;
					}
					nn = new DefaultMutableTreeNode(dn);
				} else if (type.equals("view")) {
					DataNode dn = new DataNode(counter, id, label, folderName, WBRequest.TYPE_VIEW);
					dn.enabled = true;
					nn = new DefaultMutableTreeNode(dn);
				} else {
					// Records whose type name matches none of the four kinds are skipped and never
					// added to the tree.
					continue;
				}
				nodes[counter++] = nn;
				parent.add(nn);
			}
		}
		model = new DefaultTreeModel(top);
		tree = new JTree(model);
		String os = System.getProperty("os.name");
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		TreeCellRenderer customRenderer = new IconCellRenderer();
		// On Mac the default renderer is used, whose labels come from DataNode.toString; elsewhere
		// IconCellRenderer draws labels, colours and the grey disabled state.
		if (os.startsWith("Mac")) {
			tree.setCellRenderer(renderer);
		} else {
			tree.setCellRenderer(customRenderer);
		}
		tree.setEditable(false);
		// Single-path selection means loadSelected and deleteSelected see at most one selected
		// path.
		DefaultTreeSelectionModel singleton = new DefaultTreeSelectionModel();
		singleton.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(singleton);
		tree.setSelectionPath(null);
		tree.addMouseListener(new MouseInputAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				// A click on empty space outside any row clears the selection and asks the manager
				// to refresh its view.
				if (path == null) {
					clearSelection();
					callable.updateView();
				}
			}
		});
	}
	
	/**
	 * Empties the tree's selection model and repaints the panel.
	 */
	public void clearSelection(){
		for(int i=0;i<selectedNodes.size();i++){
			DataNode m=(DataNode)selectedNodes.get(i);
		}
		tree.getSelectionModel().setSelectionPaths(null);
		revalidate();
		repaint();
	}

	/**
	 * User object for the root and folder rows; its name is the label shown in the tree.
	 */
	class FolderNode{
		protected int id;
		protected String name;

		public FolderNode(int id, String name){
			this.id = id;
			this.name = name;
		}

		public String getName(){ return name; }
		
		public String toString() { return name; }
		
		public boolean isLeaf(){
			return false;
		}
	}
	
	/**
	 * User object for a loadable entry, holding the server identifier, display name, folder name
	 * and request type used by load and delete.
	 */
	class DataNode {
		protected int m_id;
		protected String m_name;
		public String identifier;
		public String folderName;
		public int type = 0;
		public boolean enabled = false;

		public DataNode(int id, String identifier, String name, String folder, int type) {
			m_id = id;
			m_name = name;
			this.type = type;
			this.identifier = identifier;
			this.folderName = folder;
		}
		public int getId() {
			return m_id;
		}

		public String getName(){ return m_name; }

		/**
		 * Prefixes the name with its kind, which is the label the default renderer shows; an
		 * unknown type shows the bare name.
		 */
		public String toString() {
			if (type == WBRequest.TYPE_SEQUENCE) {
				return "Sequence: " + m_name;
			} else if (type == WBRequest.TYPE_SEQUENCE_ALIGNMENT) {
				return "Sequence alignment: " + m_name;
			} else if (type == WBRequest.TYPE_STRUCTURE) {
				return "Structure: " + m_name;
			} else if (type == WBRequest.TYPE_VIEW) {
				return "View: " + m_name;
			} else {
				return m_name;
			}
		}

		public javax.swing.Icon getExpandedIcon() {
			return nodeVisible;
		}

		public Icon getIcon() {
			return LEAF;
		}

	}

	/**
	 * Renderer that applies the look-and-feel tree colours, a fixed 12-point font and grey text
	 * for disabled entries.
	 */
	class IconCellRenderer extends DefaultTreeCellRenderer {
		protected Color textSelectioColor;

		protected Color textNonSelectionColor;

		protected Color bkSelectionColor;

		protected Color bkNonSelectionColor;

		protected Color borderSelectionColor;

		protected boolean selected;


		public IconCellRenderer() {
			super();
			// sets the inherited DefaultTreeCellRenderer field
			textSelectionColor = UIManager.getColor("Tree.selectionForeground");
			textNonSelectionColor = UIManager.getColor("Tree.textForeground");
			bkSelectionColor = UIManager.getColor("Tree.selectionBackground");
			bkNonSelectionColor = UIManager.getColor("Tree.textBackground");
			borderSelectionColor = UIManager.getColor("Tree.selectionBorderColor");
			setOpaque(false);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The superclass sets the text from the node's toString, so a view entry keeps its
			// "View:" label because no branch below replaces it.
			Component result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object obj = node.getUserObject();
			if (obj instanceof DataNode) {
				DataNode mn = (DataNode) obj;
				if (mn.type == WBRequest.TYPE_SEQUENCE) {
					setText("Sequence: " + mn.getName());
				}
				if (mn.type == WBRequest.TYPE_SEQUENCE_ALIGNMENT) {
					setText("Sequence alignment: " + mn.getName());
				} else if (mn.type == WBRequest.TYPE_STRUCTURE) {
					setText("Structure: " + mn.getName());
				}
			}
			else if (obj instanceof FolderNode) {
				FolderNode mn = (FolderNode) obj;
				setText(mn.getName());
				leaf=false;
			}
			else {
				// Rows whose user object is neither DataNode nor FolderNode are drawn without an
				// icon.
				setIcon(null);
			}

			Font font = new Font("Helvetica", Font.PLAIN, 12);
			setFont(font);
			if (obj instanceof DataNode) {
				DataNode mn = (DataNode) obj;
				if (mn.enabled) {
					setForeground(sel ? textSelectionColor : textNonSelectionColor);
				} else {
					// Disabled entries stay grey even while selected, so they look distinct from
					// loadable ones.
					setForeground(disabled);
				}
			} else {
				setForeground(sel ? textSelectionColor : textNonSelectionColor);
			}
			setBackground(sel ? bkSelectionColor : bkNonSelectionColor);
			// A fully transparent non-selection background lets the tree's own background show
			// through unselected rows.
			setBackgroundNonSelectionColor(new Color(0.0f, 0.0f, 0.0f, 0.0f));
			selected = sel;
			return result;
		}

	}
}
