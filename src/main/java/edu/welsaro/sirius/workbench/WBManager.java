/*
 * Keeps a client-side catalogue of a user's saved Workbench items and moves data to and from the
 * server's "dispatcher" servlet. Every exchange sends one GZIP-compressed serialized WBRequest
 * carrying the stored username and password, then reads one serialized reply. getWBList fills
 * wbEntries and folders from the server's listing; loadWBEntry then fetches a single item, parses
 * it into an Entry, and registerEntry links that Entry to its WBEntry in reference. The lookups by
 * id and by Entry therefore only find anything after getWBList has filled the list. saveWBData
 * turns a view, structure or sequence set into a payload and uploads it.
 */
package edu.welsaro.sirius.workbench;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.dialogs.DataWBListerDialog;
import edu.welsaro.sirius.export.StateObject;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.util.DataService;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

import org.ellebex.web.actions.WBRequest;

public class WBManager
{
	/**
	 * WBEntry records from the last listings; getWBList adds to it without clearing it first.
	 */
	private Vector wbEntries;
	/**
	 * Folder names from the most recent listing, kept free of duplicates by a contains check.
	 */
	private Vector folders;
	private HashMap reference; // maps Entry objects to their corresponding WBEntry objects
	/**
	 * Holds this instance so the anonymous Thread in loadWBEntry can call registerEntry, since
	 * inside that class "this" is the thread.
	 */
	private WBManager manager;
	private Manager parent;
	private StructureDocument structureDocument;
	private String username, password;

	public WBManager(Manager parent, StructureDocument structureDocument, String username, String password) {
		wbEntries = new Vector();
		folders = new Vector();
		reference = new HashMap();
		this.parent = parent;
		this.username = username;
		this.password = password;
		this.structureDocument = structureDocument;
		manager = this;
	}

	/**
	 * Asks the server for the full listing and returns its raw map of folder name to a Vector of
	 * String[] rows, also caching each row as a WBEntry. Returns null after a connection or
	 * deserialization failure, and also when the listing is null or empty, after showing the
	 * matching message.
	 */
	public HashMap getWBList() {
		HashMap output = null;
		try {
			URL servletURL = new URL(DataService.servletHost+"dispatcher");
			URLConnection uc = servletURL.openConnection();
        		uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type","application/octet-stream");
			// request type 0: list all saved entries
			WBRequest out = new WBRequest(username, password, WBRequest.ACTION_LIST, null);
			// The request must be fully written and the stream closed before the reply stream is
			// opened, because the servlet only answers once the compressed request is complete.
			ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(uc.getOutputStream()));
			objOut.writeObject(out);
			objOut.flush();
			objOut.close();
			ObjectInputStream objIn = new ObjectInputStream(new GZIPInputStream(uc.getInputStream()));
			output = (HashMap)objIn.readObject();
			objIn.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			parent.displayExceptionMessage("Unable to connect to Workbench server.", e);
			return null;
		}
		if (output != null && output.size() != 0) {
			// Only the folder list is reset; wbEntries keeps earlier rows, and addWBEntry's
			// contains check decides whether a repeated row is added again.
			folders.clear();
			Collection keys = output.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				String folder = (String)it.next();
				Vector entries = (Vector)output.get(folder);
				if (!folders.contains(folder)) folders.add(folder);
				String[] data;
				for (int i = 0; i < entries.size(); i++) {
					// Row layout is id, name, format, kind string, folder. A row whose kind is not
					// one of the three strings below is skipped, so view rows are never added by
					// this loop.
					data = (String[])entries.get(i);
					if (data != null && data.length > 0) {
						if (data[3].equals("sequence")) addWBEntry(data[0], data[1], WBRequest.TYPE_SEQUENCE, data[2], data[4]);
						else if (data[3].equals("sequence_alignment")) addWBEntry(data[0], data[1], WBRequest.TYPE_SEQUENCE_ALIGNMENT, data[2], data[4]);
						else if (data[3].equals("structure")) addWBEntry(data[0], data[1], WBRequest.TYPE_STRUCTURE, data[2], data[4]);
					}
				}
			}
		}
		else{
			parent.displayMessage("No entries are currently saved in your WB account");
			return null;
		}
		return output;
	}

	/**
	 * Builds the payload for the given type and uploads it under identifier. For TYPE_VIEW the
	 * payload is a StateObject of both viewers, for structures it is PDB text, and for sequence
	 * types it is FASTA text; any other type sends a null payload. Failures are only reported
	 * through parent, so callers get no return value.
	 */
	public void saveWBData(int type, String name, Entry entry, String identifier, String folder, String entity) {
		Object content = null;
		if (type == WBRequest.TYPE_VIEW) {
			// view: save the current viewer state
			content = edu.welsaro.sirius.export.StateHandler.createStateObject(parent.getStructureViewer(), parent.getSequenceViewer());
		}
		else if (type == WBRequest.TYPE_STRUCTURE) {
			// The entry argument must be a StructureEntry here and a SequenceEntry in the sequence
			// branch, otherwise the cast throws before any network call.
			content = edu.welsaro.sirius.util.IOHandler.convertStructureToPdb(((StructureEntry)entry).getStructure(), parent);
		}
		else if (type == WBRequest.TYPE_SEQUENCE || type == WBRequest.TYPE_SEQUENCE_ALIGNMENT) {
			// sequences are written as FASTA, 60 symbols per line
			SequenceEntry se = (SequenceEntry)entry;
			Vector sequences = se.getSequences();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < sequences.size(); i++) {
				Sequence s = (Sequence)sequences.get(i);
				buffer.append(">"+s.getName());
				buffer.append("\n");
				Cell[] cells = s.getCells();
				// Counts symbols on the current line; with 130 cells the output lines hold 60, 60
				// and 10 symbols, and the newline after the loop ends the last one.
				int counter = 0;
				for (int j = 0; j < cells.length; j++) {
					buffer.append(cells[j].symbol);
					if (++counter == 60) {
						buffer.append('\n');
						counter = 0;
					}
				}
				buffer.append("\n");
			}
			content = buffer.toString();
		}
		try {
			URL servletURL = new URL(DataService.servletHost+"dispatcher");
			URLConnection uc = servletURL.openConnection();
        		uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type","application/octet-stream");
			// request type 2: save
			WBRequest out = new WBRequest(username, password, WBRequest.ACTION_SAVE, identifier);
			out.type = type;
			out.data = content;
			out.name = name;
			out.folder = folder;
			// Only "Protein" and "Nucleic acid" set entityType; any other string or null leaves
			// the WBRequest default in place.
			if (entity != null) {
				if (entity.equals("Protein")) out.entityType = WBRequest.ENTITY_PROTEIN;
				else if (entity.equals("Nucleic acid")) out.entityType = WBRequest.ENTITY_NUCLEIC_ACID;
			}
			System.out.println("entity type = "+out.entityType);
			System.out.println("identifier = "+out.identifier);
			ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(uc.getOutputStream()));
			objOut.writeObject(out);
			objOut.flush();
			objOut.close();
			// The reply is read only to complete the exchange and its content is ignored; a
			// failure here is reported on its own, after the request has already been sent.
			try {
				ObjectInputStream objIn = new ObjectInputStream(new GZIPInputStream(uc.getInputStream()));
				objIn.readObject();
				objIn.close();
			}
			catch(Exception ee) {
				ee.printStackTrace();
				parent.displayExceptionMessage("Unable to save data to your WB account", ee);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			parent.displayExceptionMessage("Unable to save data to your WB account", e);
		}
	}

	/**
	 * Fetches one item on a background thread and returns at once. The reply map holds one key
	 * naming the kind, tested in the order sequence, sequence_alignment, structure, view, and its
	 * value is an array of id, format, label and content.
	 */
	public void loadWBEntry(final String entryId, final String name, final int type) {
		Thread runner = new Thread() {
			public void run() {
				HashMap output = null;
				try {
					URL servletURL = new URL(DataService.servletHost+"dispatcher");
					URLConnection uc = servletURL.openConnection();
					uc.setDoOutput(true);
					uc.setDoInput(true);
					uc.setUseCaches(false);
					uc.setRequestProperty("Content-type","application/octet-stream");
					// request type 1: retrieve a single entry
					WBRequest out = new WBRequest(username, password, WBRequest.ACTION_LOAD, entryId);
					out.name = name;
					out.type = type;
					ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(uc.getOutputStream()));
					objOut.writeObject(out);
					objOut.flush();
					objOut.close();
					ObjectInputStream objIn = new ObjectInputStream(new GZIPInputStream(uc.getInputStream()));
					output = (HashMap)objIn.readObject();
					objIn.close();
				}
				catch(Exception e) {
					e.printStackTrace();
					parent.displayExceptionMessage("Unable to load specified item from your WB account", e);
					return;
				}
				if (output == null) {
					parent.displayErrorMessage("Unable to load specified item from your WB account");
					return;
				}
				Entry e = null;
				if (output.containsKey("sequence")) {
					String[] data = (String[])output.get("sequence");
					String id = data[0];
					String format = data[1];
					String label = data[2];
					String content = data[3];
					// ALN text is first parsed as an alignment. If the first sequence is missing,
					// has no cells, or has a cell that fails the symbol test, the same text is
					// parsed again as FASTA and checked with verifySequence.
					if (format.equals("ALN")) {
						e = edu.welsaro.sirius.util.IOHandler.loadAln(content);
						boolean repeat = false;
						Sequence s = ((SequenceEntry)e).getSequence();
						if (s == null) repeat = true;
						else {
							Cell[] cells = s.getCells();
							if (cells == null || cells.length == 0) repeat = true;
							else {
								Cell c;
								for (int i = 0; i < cells.length; i++) {
									c = cells[i];
									if (!edu.welsaro.sirius.util.ProteinProperties.isSingleLetterAminoAcid(c.symbol)
									&& !c.equals("U")
									&& !c.equals("*")
									&& !c.equals("#")
									&& !c.equals("-")
									) {
										repeat = true;
										break;
									}
								}
							}
						}
						if (repeat) {
							e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
							if (!verifySequence(((SequenceEntry)e).getSequence())) {
								parent.displayErrorMessage("No readable sequence data was found");
								return;
							}
						}
					}
					else if (format.equals("MSF")) {
						e = edu.welsaro.sirius.util.IOHandler.loadMsf(content);
						boolean repeat = false;
						Sequence s = ((SequenceEntry)e).getSequence();
						if (s == null) repeat = true;
						else {
							Cell[] cells = s.getCells();
							if (cells == null || cells.length == 0) repeat = true;
							else {
								Cell c;
								for (int i = 0; i < cells.length; i++) {
									c = cells[i];
									if (!edu.welsaro.sirius.util.ProteinProperties.isSingleLetterAminoAcid(c.symbol)
									&& !c.equals("U")
									&& !c.equals("*")
									&& !c.equals("#")
									&& !c.equals("-")
									) {
										repeat = true;
										break;
									}
								}
							}
						}
						if (repeat) {
							e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
							if (!verifySequence(((SequenceEntry)e).getSequence())) {
								parent.displayErrorMessage("No readable sequence data was found");
								return;
							}
						}
					}
					else if (format.equals("FASTA")) {
						e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
						if (!verifySequence(((SequenceEntry)e).getSequence())) {
							parent.displayErrorMessage("No readable sequence data was found");
							return;
						}
					}
					else if (format.equals("GENBANK")) {
						e = edu.welsaro.sirius.util.IOHandler.loadGenbank(content);
						if (!verifySequence(((SequenceEntry)e).getSequence())) {
							parent.displayErrorMessage("No readable sequence data was found");
							return;
						}
					}
					else if (format.equals("UNIPROT")) {
						e = edu.welsaro.sirius.util.IOHandler.loadUniprot(content);
						if (!verifySequence(((SequenceEntry)e).getSequence())) {
							parent.displayErrorMessage("No readable sequence data was found");
							return;
						}
					}
					else {
						System.out.println("UNREADABLE DATA");
					}
				}
				else if (output.containsKey("sequence_alignment")) {
					String[] data = (String[])output.get("sequence_alignment");
					String id = data[0];
					String format = data[1];
					String label = data[2];
					String content = data[3];
					// This ALN path treats a null first sequence as a reason for the FASTA
					// fallback but does not test for an empty cell array.
					if (format.equals("ALN")) {
						e = edu.welsaro.sirius.util.IOHandler.loadAln(content);
						boolean repeat = false;
						Sequence s = ((SequenceEntry)e).getSequence();
						if (s != null) {
							Cell[] cells = s.getCells();
							Cell c;
							for (int i = 0; i < cells.length; i++) {
								c = cells[i];
								if (!edu.welsaro.sirius.util.ProteinProperties.isSingleLetterAminoAcid(c.symbol)
								&& !c.equals("U")
								&& !c.equals("*")
								&& !c.equals("#")
								&& !c.equals("-")
								) {
									repeat = true;
									break;
								}
							}
						}
						else repeat = true;
						if (repeat) {
							e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
							if (!verifySequence(((SequenceEntry)e).getSequence())) {
								parent.displayErrorMessage("No readable sequence data was found");
								return;
							}
						}
					}
					else if (format.equals("MSF")) {
						e = edu.welsaro.sirius.util.IOHandler.loadMsf(content);
						boolean repeat = false;
						Sequence s = ((SequenceEntry)e).getSequence();
						if (s != null) {
							Cell[] cells = s.getCells();
							Cell c;
							for (int i = 0; i < cells.length; i++) {
								c = cells[i];
								if (!edu.welsaro.sirius.util.ProteinProperties.isSingleLetterAminoAcid(c.symbol)
								&& !c.equals("U")
								&& !c.equals("*")
								&& !c.equals("#")
								&& !c.equals("-")
								) {
									repeat = true;
									break;
								}
							}
						}
						else repeat = true;
						if (repeat) {
							e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
							if (!verifySequence(((SequenceEntry)e).getSequence())) {
								parent.displayErrorMessage("No readable sequence data was found");
								return;
							}
						}
					}
					else if (format.equals("FASTA")) {
						e = edu.welsaro.sirius.util.IOHandler.loadFasta(content);
						if (!verifySequence(((SequenceEntry)e).getSequence())) {
							parent.displayErrorMessage("No readable sequence data was found");
							return;
						}
					}
					else {
						System.out.println("UNREADABLE DATA");
					}
				}
				else if (output.containsKey("structure")) {
					String[] data = (String[])output.get("structure");
					String id = data[0];
					String format = data[1];
					String label = data[2];
					String content = data[3];
					if (format.equals("PDB")) {
						// A PDB text whose headers give fewer than two models, or no result, is
						// loaded whole with -1. With two or more models, the choice of model goes
						// to DataWBListerDialog and the method returns early, so that branch does
						// not register the entry here.
						Vector models = edu.welsaro.sirius.util.IOHandler.readPDBHeaders(content);
						if (models == null || models.size() < 2) e = edu.welsaro.sirius.util.IOHandler.loadPDBFromString(content, -1);
						else {
							parent.setDisplayDialogStatus(true, new DataWBListerDialog(parent.getApplicationFrame(), parent, structureDocument, content, models, label));
							return;
						}
					}
					else if (format.equals("MOL2")) {
						e = edu.welsaro.sirius.util.IOHandler.loadMol2FromString(content);
					}
					else {
						System.out.println("UNREADABLE DATA");
					}
				}
				else if (output.containsKey("view")) {
					Object[] data = (Object[])output.get("view");
					String id = (String)data[0];
					String label = (String)data[2]; // label
					StateObject state = (StateObject)data[3];
					// View restoring runs on its own thread and returns without registering
					// anything. If entries are already loaded, only an explicit No in the dialog
					// cancels; otherwise monitors are removed before the entries are cleared, and
					// a failure while clearing stops the restore.
					Thread runner = new Thread() {
						public void run() {
							if (structureDocument.getEntryCount() > 0) {
								if (JOptionPane.showConfirmDialog(parent.getApplicationFrame(), "Currently loaded entries will be closed to load the view. Continue?", "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) return;
								parent.getStructureViewer().removeMonitors();
								try {
									parent.clearEntries(false);
								}
								catch(Exception ex) {
									parent.displayExceptionMessage("Exception closing entries", ex);
									return;
								}
							}
							edu.welsaro.sirius.export.StateHandler.restoreState(state, parent, parent.getStructureViewer(), parent.getSequenceViewer());
						}
					};
					runner.start();
					return;
				}
				if (e == null) {
					parent.displayErrorMessage("Unable to load data");
					return;
				}
				// registerEntry matches on this id, so it must be set first. Registering before
				// addEntry means the entry already carries the Workbench name and its reference
				// mapping when the application receives it.
				e.setId(entryId);
				manager.registerEntry(e);
				parent.addEntry(e, true);
			}
		};
		runner.start();
		// Runs right after the thread starts, not after loading ends, so the dialog status changes
		// while the download may still be in progress.
		parent.setDisplayDialogStatus(false);
	}

	/**
	 * Builds a WBEntry from one listing row and adds it only if wbEntries does not already contain
	 * an equal object.
	 */
	public void addWBEntry(String id, String name, int type, String format, String folder) {
		WBEntry e = new WBEntry();
		e.setId(id);
		e.setName(name);
		e.setType(type);
		e.setFolder(folder);
		e.setFormat(format);
		if (!wbEntries.contains(e)) wbEntries.add(e);
	}

	/**
	 * Linear search by id; the first match wins and null means the id is not in the current list.
	 */
	public String getLabelForId(String id) {
		WBEntry e;
		for (int i = 0; i < wbEntries.size(); i++) {
			e = (WBEntry)wbEntries.get(i);
			if (e.getId().equals(id)) return e.getName();
		}
		return null; // return null if there is no match, otherwise return the name
	}

	/**
	 * Returns the type of the first entry with this id, or -1 when none matches.
	 */
	public int getTypeForId(String id) {
		WBEntry e;
		for (int i = 0; i < wbEntries.size(); i++) {
			e = (WBEntry)wbEntries.get(i);
			if (e.getId().equals(id)) return e.getType();
		}
		return -1; // return -1 if there is no match, otherwise return the type
	}

	/**
	 * Lets the same id appear once as a view and once as data. With view true only a TYPE_VIEW
	 * match counts, with false only a non-view match, and the scan goes on past a same-id entry of
	 * the wrong kind.
	 */
	public int getTypeForId(String id, boolean view) {
		WBEntry e;
		for (int i = 0; i < wbEntries.size(); i++) {
			e = (WBEntry)wbEntries.get(i);
			if (e.getId().equals(id)) {
				if (view) {
					if (e.getType() == WBRequest.TYPE_VIEW) return e.getType();
				}
				else {
					if (e.getType() != WBRequest.TYPE_VIEW) return e.getType();
				}
			}
		}
		return -1; // return -1 if there is no match, otherwise return the type
	}

	/**
	 * Links e to the first WBEntry with the same id, marks that WBEntry loaded, and overwrites e's
	 * name with the Workbench name. If no id matches, nothing changes and getWorkbenchId later
	 * returns null for e.
	 */
	public void registerEntry(Entry e) {
		String id = e.getId();
		WBEntry we;
		for (int j = 0; j < wbEntries.size(); j++) {
			we = (WBEntry)wbEntries.get(j);
			if (we.getId().equals(id)) {
				reference.put(e, we);
				we.setLoaded(true);
				e.setName(we.getName());
				break;
			}
		}
	}

	/**
	 * The mapping is removed only while e's id is still in wbEntries. The WBEntry's loaded flag is
	 * not reset.
	 */
	public void unregisterEntry(Entry e) {
		String id = e.getId();
		WBEntry we;
		for (int j = 0; j < wbEntries.size(); j++) {
			we = (WBEntry)wbEntries.get(j);
			if (we.getId().equals(id)) {
				reference.remove(e);
				break;
			}
		}
	}

	/**
	 * Works only for Entry objects passed to registerEntry earlier; the key lookup uses Entry's
	 * equals and hashCode.
	 */
	public String getWorkbenchId(Entry e) {
		if (reference.containsKey(e)) {
			WBEntry ee = (WBEntry)reference.get(e);
			return ee.getId();
		}
		return null;
	}

	public String getFolderLabel(Entry e) {
		if (reference.containsKey(e)) {
			WBEntry ee = (WBEntry)reference.get(e);
			return ee.getFolder();
		}
		return null;
	}

	public int getWBEntryCount() {
		return wbEntries.size();
	}

	public int getFolderCount() {
		return folders.size();
	}

	/**
	 * Returns the internal Vector itself, so a caller's changes alter this manager's folder list
	 * and the next getWBList clears what the caller holds.
	 */
	public Vector getFolderLabels() {
		return folders;
	}
	/**
	 * Returns false for a null sequence, a null or empty cell array, or the first cell that fails
	 * the symbol test; true only if every cell passes.
	 */
	private boolean verifySequence(Sequence s) {
		if (s == null) return false;
		Cell[] cells = s.getCells();
		if (cells == null || cells.length == 0) return false;
		Cell c;
		for (int i = 0; i < cells.length; i++) {
			c = cells[i];
			if (!edu.welsaro.sirius.util.ProteinProperties.isSingleLetterAminoAcid(c.symbol)
			&& !c.equals("U")
			&& !c.equals("*")
			&& !c.equals("#")
			&& !c.equals("-")
			) return false;
		}
		return true;
	}
}
