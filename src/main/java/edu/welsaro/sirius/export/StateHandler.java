package edu.welsaro.sirius.export;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.mbt.viewers.GeometryViewer;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.SequenceEntry;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.viewers.SequenceViewer;
import edu.welsaro.sirius.viewers.StructureViewer;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

import java.util.Vector;

/**
 * Takes the current view (the loaded entries and the camera) into a StateObject and brings it
 * back.
 */
public class StateHandler {

	/**
	 * The entries of the viewers' document, in order, as texts (structures as PDB, fragments as
	 * MOL2, sequences as FASTA with their gaps), and the structure view's camera and background.
	 */
	public static StateObject createStateObject(StructureViewer sv, SequenceViewer seqv) {
		StateObject state = new StateObject();
		Manager manager = sv.getManager();
		StructureDocument document = manager.getStructureDocument();
		for (int i = 0; i < document.getEntryCount(); i++) {
			Entry e = document.getEntry(i);
			String text = null;
			if (e.TYPE == 0) {
				text = IOHandler.convertStructureToPdb(((StructureEntry)e).getStructure(), manager);
			}
			else if (e.TYPE == 1) {
				text = IOHandler.convertMol2ToString(((StructureEntry)e).getStructure(), true, null, null);
			}
			else if (e.TYPE == 2) {
				text = toFasta(((SequenceEntry)e).getSequences());
			}
			if (text != null) {
				state.entries.add(new String[] {String.valueOf(e.TYPE), e.getName(), text});
			}
		}
		GeometryViewer gv = sv.getGeometryViewer();
		ViewerParameters p = state.parameters;
		p.cameraPosition = gv.getCameraPosition();
		p.lookAt = gv.getLookAt();
		p.up = gv.getUpVector();
		p.rotationCenter = gv.getRotationCenter();
		p.bkgColor = gv.getBackgroundColor().getRGBColorComponents(null);
		return state;
	}

	/**
	 * Loads the saved entries under their names, then puts the camera and background back.
	 */
	public static void restoreState(StateObject state, Manager mgr, StructureViewer sv, SequenceViewer seqv) {
		for (int i = 0; i < state.entries.size(); i++) {
			String[] item = (String[])state.entries.get(i);
			int type = Integer.parseInt(item[0]);
			Entry e = null;
			if (type == 0) e = IOHandler.loadPDBFromString(item[2], -1);
			else if (type == 1) e = IOHandler.loadMol2FromString(item[2]);
			else if (type == 2) e = IOHandler.loadFasta(item[2]);
			if (e == null) {
				mgr.displayErrorMessage("Unable to restore " + item[1]);
				continue;
			}
			e.setName(item[1]);
			mgr.addEntry(e, true);
		}
		ViewerParameters p = state.parameters;
		GeometryViewer gv = sv.getGeometryViewer();
		gv.setCamera(p.cameraPosition, p.lookAt, p.up, p.rotationCenter);
		gv.setBackgroundColor(p.bkgColor);
		gv.updateView();
		seqv.updateAppearance();
	}

	/** One FASTA record per sequence: the symbols of its cells (gaps too), 60 a line. */
	private static String toFasta(Vector sequences) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < sequences.size(); i++) {
			Sequence s = (Sequence)sequences.get(i);
			buffer.append(">" + s.getName() + "\n");
			Cell[] cells = s.getCells();
			for (int j = 0; j < cells.length; j++) {
				buffer.append(cells[j].symbol);
				if ((j + 1) % 60 == 0 || j == cells.length - 1) buffer.append('\n');
			}
		}
		return buffer.toString();
	}
}
