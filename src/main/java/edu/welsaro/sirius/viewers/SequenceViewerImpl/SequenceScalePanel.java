/*
 * Draws the strip above a sequence alignment: a top band of column or residue numbers, a lower
 * band of clickable column cells, and a raised block at the left whose right-click opens a popup
 * menu. Mouse events go through an adapter that acts on every third event and hands plain clicks
 * to doClick, which edits the Vector from the viewer's getSelectedColumns and tells the viewer
 * which columns to select. updateParameters measures cell geometry from the viewer font and pushes
 * it into the viewer's DisplayParameters. paintComponent then draws using startResidue,
 * residueCount and, once setSelectedSequence is called, that sequence's cells to number real
 * residues. createPrintableImage draws the same numbering into an image.
 */
package edu.welsaro.sirius.viewers.SequenceViewerImpl;

import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Sequence;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.viewables.StylesPreferences;
import edu.welsaro.sirius.util.FileNameFilter;
import edu.welsaro.sirius.viewers.SequenceViewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MouseInputAdapter;

/**
* This class represents the scale panel.
*
*/
public class SequenceScalePanel extends JPanel {
	
	private Font font = StylesPreferences.sequenceViewerFont;
	private int fontSize = font.getSize();

	private int cellMargin = 1;
	/**
	 * Default width used only until updateParameters measures the font; the constructor divides
	 * the screen width by it, e.g. 1000 / 10 = 100 visible columns.
	 */
	private int cellWidth = 10;
	private int cellHeight = 40;

	private int fontAscent = 20;
	private int visibleColumns = 100;
	private int startResidue = 0;
	private int stopResidue = 0;
	private int displayRows = 1;

	private Structure structure;
	private int residueCount = 0;
	
	private float[] rgbColor = new float[3];

	/**
	 * Width of the left button block in cells; the constructor sets it to 7, and clicks at or left
	 * of buttonWidthCells * cellWidth open the popup instead of selecting.
	 */
	private int buttonWidthCells = 6;
	private boolean buttonSelected = false;
	private int defaultPanelHeight = 35;

	private SequenceViewer viewer;
	private JPanel thisPanel;

	/**
	 * updateParameters recomputes these three from the cell width, splitting panelHeight into a
	 * top numbering band and a lower selection band.
	 */
	private int panelHeight = 28; // scale + selection height
	private int scaleHeight = 14;
	private int selectionHeight = 14;
	
	private Sequence selectedSequence;

	private Vector selectedColumns;
	private MouseInputAdapter mia;

	protected static int counter = 0;
	
	private JPopupMenu popupMenu;
	private JCheckBoxMenuItem popupNames;
	private JMenuItem popupShow;
	private JMenuItem popupSort;
	private JMenuItem popupHide;
	private JMenuItem popupHideSelected;
	private JMenuItem popupSave;
	
	/**
	 * Cells of the selected sequence indexed by alignment column; a symbol of "-" marks a gap and
	 * is not counted as a residue.
	 */
	private Cell[] activeSequence;
	
	public SequenceScalePanel(SequenceViewer v, int screenWidth) {
		this.viewer = v;
		this.thisPanel = this;
		buttonWidthCells = 7;
		visibleColumns = screenWidth / cellWidth;

		// Each of press, release and click calls checkPopup, so the popup flag sticks if any of
		// the three is a popup trigger; the adapter's own counter shadows the static one.
		mia = new MouseInputAdapter() {
			boolean popup = false;
			private int counter = 0;
			
			public void mousePressed(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				checkPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				checkPopup(e);
			}
			public void mouseClicked(MouseEvent e) {
				checkPopup(e);
			}
			
			public void checkPopup(MouseEvent e) {
				if(e.isPopupTrigger()){
					popup = true;
				}
				start(e, popup);
			}

			// acts once per press/release/click triple
			public void start(MouseEvent e, boolean p) {
				counter++;
				// The third event resets the count and decides: a popup request opens the menu
				// only inside the button block, anything else becomes a column click.
				if (counter == 3) {
					counter = 0;
					if (popup) { 
						if(e.getX() <= buttonWidthCells * cellWidth){
							popupMenu.show(thisPanel, e.getX(), e.getY());
						}
					}else{
						doClick(e);
					}
					popup = false;
				}
			}
		};
		addMouseListener(mia);
		addMouseMotionListener(mia);

		selectedColumns = viewer.getSelectedColumns();
		setVisible(true);
		
		// Built last, but start only touches popupMenu on the third mouse event.
		popupMenu = createPopupMenu();
	}

	public void updateParameters() {
		font = StylesPreferences.sequenceViewerFont;
		fontSize = font.getSize();
		// Only the numbering label sizes use the clamped fontSize; cell sizes below are measured
		// from the unclamped font.
		if (fontSize < 6) {
			fontSize = 6;
		}
		if (fontSize > 72) {
			fontSize = 72;
		}
		// A 1x1 image supplies a Graphics for font metrics even before the panel is displayed.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
				.createGraphics();
		g.setFont(font);
		FontMetrics fontMetrics = g.getFontMetrics();

		// Example: a "W" 11 pixels wide gives 11 + 2 + 1 = 14, so panelHeight = 35,
		// selectionHeight = 17 and scaleHeight = 18.
		cellWidth = fontMetrics.stringWidth("W") + cellMargin * 2 + 1;
		cellHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent()
				+ fontMetrics.getLeading() + cellMargin * 2;
		panelHeight = (int) (cellWidth * 2.5);
		selectionHeight = panelHeight/2;
		scaleHeight = panelHeight - selectionHeight;

		// Example: width 700 and cellWidth 14 give 50 - 7 + 10 = 53 columns.
		visibleColumns = getWidth() / cellWidth - buttonWidthCells + 10;

		int minWidgetWidth = cellWidth * visibleColumns;
		int minWidgetHeight = panelHeight;
		Dimension minimumDimension = new Dimension(minWidgetWidth,
				minWidgetHeight);
		
		this.setPreferredSize(minimumDimension);
		this.setMinimumSize(minimumDimension);
		this.setSize(minWidgetWidth, minWidgetHeight);
		
		// Fetch, update and hand back the parameters so the viewer draws its cells with the
		// geometry measured here.
		DisplayParameters pars = viewer.getDisplayParameters();
		pars.cellHeight = cellHeight;
		pars.cellWidth = cellWidth;
		pars.cellMargin = cellMargin;
		pars.font = font;
		pars.fontAscent = fontMetrics.getAscent();
		pars.visibleColumns = visibleColumns;

		viewer.setDisplayParameters(pars);
		
		revalidate();
		repaint();
	}

	private void doClick(MouseEvent mouseEvent) {
		boolean shift = mouseEvent.isShiftDown();
		boolean ctrl = mouseEvent.isControlDown();
		int offsetX = mouseEvent.getX() - this.getInsets().left;

		if(offsetX <= buttonWidthCells * cellWidth){
			return;
		}

		// Integer division comes before subtracting the button block: offsetX 150, cellWidth 14,
		// startResidue 20 give 10 - 7 + 20 = 23.
		int residueIndex = (offsetX / cellWidth - buttonWidthCells) + startResidue;

		if(mouseEvent.getY() < scaleHeight){ // scale row
			return;
		}

		if(residueIndex < 0){
			return;
		}

		if(residueIndex >= residueCount){
			return;
		}
				
		// A click on an already selected column deselects it whatever modifiers are held.
		if(selectedColumns.contains(new Integer(residueIndex))){
			selectedColumns.remove(new Integer(residueIndex));
			viewer.selectColumn(residueIndex, false, true);
		}else if(ctrl){
			selectedColumns.add(new Integer(residueIndex));
			viewer.selectColumn(residueIndex, true, true);
		}else if(shift) {
			int upper = -1;
			int lower = -1;
			for(int i = residueIndex+1; i < residueCount; i++){
				if(selectedColumns.contains(new Integer(i))){
					upper = i;
					break;
				}
			}
			for(int i = residueIndex-1; i >= 0; i--){
				if(selectedColumns.contains(new Integer(i))){
					lower = i;
					break;
				}
			}
			viewer.clearCellSelection(false); // do not repaint
    	 	selectedColumns.clear();
			if(upper == -1 && lower == -1){
				selectedColumns.add(new Integer(residueIndex));
				viewer.selectColumn(residueIndex, true, true);
			}else{
				if(upper == -1){
					for(int j = lower; j <= residueIndex; j++){
						selectedColumns.add(new Integer(j));
						// The false last argument defers the per-column update; updateAppearance
						// runs once after the range is built.
						viewer.selectColumn(j, true, false);
					}
				}else if(lower == -1){
					for(int j = residueIndex; j <= upper; j++){
						selectedColumns.add(new Integer(j));
						viewer.selectColumn(j, true, false);
					}
				}else{
					int l = residueIndex - lower;
					int h = upper - residueIndex;
					// A tie in distance selects toward the lower column.
					if(l > h){
						for(int j = residueIndex; j <= upper; j++){
							selectedColumns.add(new Integer(j));
							viewer.selectColumn(j, true, false);
						}
					}else{
						for(int j = lower; j <= residueIndex; j++){
							selectedColumns.add(new Integer(j));
							viewer.selectColumn(j, true, false);
						}
					}
				}
				viewer.updateAppearance();
			}
		}else{
			// A plain click replaces the whole selection with the single clicked column.
			selectedColumns.clear();
			viewer.clearCellSelection(false); // do not repaint
			selectedColumns.add(new Integer(residueIndex));
			viewer.selectColumn(residueIndex, true, true);
		}
		viewer.repaint();
	}
	
   	/**
   	 * Assigns the field and also returns it, so the constructor's assignment stores the same menu.
   	 */
   	private JPopupMenu createPopupMenu(){   	
		popupMenu = new JPopupMenu();
		
		JMenuItem blank = new JMenuItem("");
		blank.setEnabled(false);

		popupNames = new JCheckBoxMenuItem("Show sequence names");
		popupNames.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent ae) {
				 
			 }
		 });

		popupSort = new JMenuItem("Sort sequences");
		popupSort.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {

			 }
		 });

		popupShow = new JMenuItem("Show all sequences");
		popupShow.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent ae) {
				 viewer.setPanelVisibility(null, true, true);
			 }
		 });

		popupHide = new JMenuItem("Hide all sequences");
		popupHide.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent ae) {
				 viewer.setPanelVisibility(null, false, true);
			 }
		 });

		popupHideSelected = new JMenuItem("Hide selected sequences");
		popupHideSelected.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent ae) {
				 viewer.setPanelVisibility(viewer.getSelectedSequences(), false, true);
			 }
		 });

		popupSave = new JMenuItem("Save alignment...");
		popupSave.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent ae) {
		    	// The chooser opens in the working directory with the aln filter and a "*.aln"
		    	// placeholder name.
		    	JFileChooser chooser = new JFileChooser(".");
			    chooser.setDialogTitle("Save as CLUSTALW file");
		    	chooser.setSelectedFile(new File("*.aln"));
		    	chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		    	FileNameFilter filter = new FileNameFilter("aln", "CLUSTALW alignment files");
		    	chooser.setFileFilter(filter);
		    	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		    	int result = chooser.showSaveDialog(null);
				// Only cancel aborts; any other result goes on to save.
				if(result == JFileChooser.CANCEL_OPTION) {
					return;
				}
				String fname = chooser.getSelectedFile().toString();
				// A name with no dot after its first character gets ".aln" added, so "out" becomes
				// "out.aln" while "out.txt" is kept.
				int dot = fname.lastIndexOf(".");
				if(dot <= 0) {
					fname = fname + ".aln";
				}
				viewer.saveAlignment(new File(fname));
				repaint();
			 }
		 });

		 popupMenu.add(blank); // so clicking above has no effect
		 popupMenu.add(popupShow);
		 popupMenu.add(popupHide);
		 popupMenu.add(popupHideSelected);
		 popupMenu.add(new JSeparator());
		 popupMenu.add(popupSave);

	   	 return popupMenu;
   	}
   	
   	/**
   	 * Unchecks and disables the name toggle; enablePopup re-enables it without restoring the
   	 * check.
   	 */
   	public void resetPopup(){
   		popupNames.setState(false);
   		popupNames.setEnabled(false);
   	}
   	
   	public void enablePopup(){
   		popupNames.setEnabled(true);
   	}

	/**
	 * Null empties the current Vector in place; otherwise the panel keeps the caller's Vector, and
	 * later clicks edit that same object.
	 */
	public void setSelectedColumns(Vector c) {
		if(c == null){
			selectedColumns.clear();
			revalidate();
			repaint();
			return;
		}
		selectedColumns = c;
		revalidate();
		repaint();
	}
	
	public Vector getSelectedColumns() {

		return selectedColumns;
	}

	public void setStartResidue(int residue) {
		startResidue = residue;
		revalidate();
		repaint();
	}

	/**
	 * No repaint here; the new count shows at the next paint.
	 */
	public void setResidueCount(int r) {
		residueCount = r;
	}

	public int getFontSize(){
		return fontSize;
	}

	/**
	 * A non-null sequence switches numbering from column numbers to residue numbers, which needs
	 * selected to cover the columns being drawn.
	 */
	public void setSelectedSequence(Sequence s, Cell[] selected) {
		this.selectedSequence = s;
		activeSequence = selected;
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics); // clears background
		graphics.setFont(font);

		Insets insets = this.getInsets();

		int buttonWidth = cellWidth * buttonWidthCells;
		int buttonHeight = panelHeight;

		// Drawing always uses a left inset of 1, whatever the border reports.
		insets.left = 1;

	    graphics.setColor(Color.black);
		graphics.drawLine(0, 0, 0, buttonHeight);
		graphics.setColor(Color.gray);
		graphics.drawLine(1, 0, 1, buttonHeight);
	    graphics.setColor(new Color(0.7f,0.7f,0.7f));		
		graphics.fillRect(insets.left, 1, insets.left + buttonWidth, buttonHeight - 1);

	 	// The block is drawn raised (white left, gray bottom and right); buttonSelected swaps
	 	// these to look pressed.
	 	if (buttonSelected) {
	   	 	graphics.setColor(Color.gray);
        } else {
           	graphics.setColor(Color.white);
        }
       	graphics.drawLine(insets.left, buttonHeight, insets.left, 1);      

        if (buttonSelected) {
           	graphics.setColor(Color.gray);
        } else {
		   	graphics.setColor(new Color(0.7f,0.7f,0.7f));
        }
       	graphics.drawLine(insets.left, 1, insets.left + buttonWidth, 1);      

        if (buttonSelected) {
           	graphics.setColor(Color.white);
        } else {
	       	graphics.setColor(Color.gray);
        }
        graphics.drawLine(insets.left, buttonHeight - 1, insets.left + buttonWidth - 1, buttonHeight - 1);
        graphics.drawLine(insets.left + buttonWidth - 1, 1, insets.left + buttonWidth - 1, buttonHeight - 1);
	

		graphics.setFont(font);
		
		stopResidue = Math.min(startResidue + visibleColumns, residueCount);
		
		// With fewer residues than columns the right edge line goes at the end of the visible
		// area, e.g. 30 residues and 53 columns give 53.
		if(residueCount < visibleColumns){
			stopResidue = visibleColumns;
		}
		
		// Print scale first:

		int startOffset = insets.left + cellWidth * buttonWidthCells;
		
		// Draw background for cell area:
	    graphics.setColor(new Color(0.7f,0.7f,0.7f));		
		graphics.fillRect(startOffset, 1, startOffset + cellWidth * visibleColumns, scaleHeight -1);
	    graphics.setColor(new Color(0.7f,0.7f,0.7f));		
	    graphics.drawLine(startOffset, 1, startOffset + cellWidth * visibleColumns, 1);
	    graphics.setColor(Color.gray);
	    graphics.drawLine(startOffset, scaleHeight -1, startOffset + cellWidth * visibleColumns, scaleHeight -1);
 
		int counter = 0;

		// All visible cells are drawn even past residueCount; selected cells get gray top and left
		// edges and white bottom and right edges so they look sunken.
		for (int r = startResidue; r < startResidue + visibleColumns; r++) {
		     
			boolean selected = selectedColumns.contains(new Integer(r));

            int cellLeft = cellWidth * counter + startOffset;

            if(r == startResidue){
			 	graphics.setColor(Color.white);
			 	graphics.drawLine(cellLeft, scaleHeight - 1, cellLeft, 1);
		 	}

            if(r == stopResidue - 1){
			 	graphics.setColor(Color.gray);
			 	graphics.drawLine(cellLeft + cellWidth - 1, scaleHeight - 1, cellLeft + cellWidth - 1, 1);
		 	}



			graphics.setColor(new Color(0.7f,0.7f,0.7f));		
			graphics.fillRect(cellLeft, scaleHeight, cellLeft + cellWidth, panelHeight  - 1);
			

			if(selected) {
				graphics.setColor(Color.gray);
			}else{
				graphics.setColor(Color.white);				
			}

			graphics.drawLine(cellLeft, panelHeight, cellLeft, scaleHeight);
			graphics.drawLine(cellLeft, scaleHeight, cellLeft + cellWidth, scaleHeight);
				
			if(selected) {
				graphics.setColor(Color.white);			
			} else{
				graphics.setColor(Color.gray);
			}
			graphics.drawLine(cellLeft, panelHeight - 1, cellLeft + cellWidth - 1, panelHeight - 1);
			graphics.drawLine(cellLeft + cellWidth - 1, scaleHeight, cellLeft + cellWidth - 1, panelHeight - 1);


			counter++;
		}	

// now the numbers

		stopResidue = Math.min(startResidue + visibleColumns, residueCount);
		
		// Recomputed so numbers stop at the last residue; with no residues the plain ruler runs
		// 1..visibleColumns.
		if(stopResidue == 0){ // no structure yet?
			stopResidue = visibleColumns;
		}

		startOffset = insets.left + cellWidth * buttonWidthCells;
		int residueNumber = 0;
		// Counting non-gap cells before startResidue keeps numbering continuous after scrolling;
		// an exception stops the count at what was gathered so far.
		if(selectedSequence != null ){

			try{
			for(int i = 0; i < startResidue; i++){
				if(!activeSequence[i].symbol.equals("-")){
					residueNumber++;
				}
			}
			}catch(Exception e){ e.printStackTrace();}
		}
		
		for (int r = startResidue; r < stopResidue; r++) {
			if(selectedSequence != null){
				// Columns past the end of the sequence's cells end painting, leaving them
				// unnumbered.
				if(r >= activeSequence.length){
					return;
				}
				if(!activeSequence[r].symbol.equals("-")){
					residueNumber++;
				}
			}
			
			int cellLeft = cellWidth * (r - startResidue) + startOffset;

			int localSize = 13;
			// The starting 13 is always overwritten: 23 and up gives 18, 16..22 gives fontSize - 5
			// (18 gives 13), smaller gives 10.
			if(fontSize >= 23){
				localSize = 18;
			}else if(fontSize > 15 && fontSize < 23){
				localSize = fontSize-5;
			}else{
				localSize = 10;
			}

			// Without a sequence, 1-based column numbers are shown at 1 and every multiple of 10,
			// with "1" moved a third of a cell right.
			if(selectedSequence == null){
				String label = (new Integer(r+1)).toString();		

				if(label.equals("1")){
					graphics.setFont(new Font("Helvetica", Font.PLAIN, localSize));
					graphics.setColor(Color.black);
					graphics.drawString(label, cellLeft + cellWidth/3, scaleHeight-4);
				}else if(label.endsWith("0")){
					graphics.setFont(new Font("Helvetica", Font.PLAIN, localSize));
					graphics.setColor(Color.black);
					graphics.drawString(label, cellLeft, scaleHeight-4);
				}
			}else{
				if(r >= activeSequence.length){
					return;
				}
				if(activeSequence[r].symbol != null){
					if(!activeSequence[r].symbol.equals("-")){
						int position = 0;
						// Cells without a residue use the running gap-free count; cells with one
						// show its residue id, and an id of 0 is not drawn.
						if(activeSequence[r].residue == null){
							position = residueNumber;
						}else{
							position = activeSequence[r].residue.getResidueId();				
						}
						String label = (new Integer(position)).toString();
						if(label.equals("0")){
							continue; // skip unnumbered residues
						}		
						if(label.equals("1")){
							graphics.setFont(new Font("Helvetica", Font.PLAIN, localSize));
							graphics.setColor(Color.black);
							graphics.drawString(label, cellLeft + cellWidth/3, scaleHeight-4);
						}else if(label.endsWith("0")){
							graphics.setFont(new Font("Helvetica", Font.PLAIN, localSize));
							graphics.setColor(Color.black);
							graphics.drawString(label, cellLeft, scaleHeight-4);
						}
					}
				}
			}

		}

	}
	
	/**
	 * The parameters hide the fields of the same name, so the range comes from the caller and not
	 * from the scroll state.
	 */
	public BufferedImage createPrintableImage(int startResidue, int stopResidue, int imageWidth, int imageHeight){
		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(Color.white);
		g2.fillRect(0, 0, imageWidth, imageHeight);
		g2.setColor(Color.black);

		for (int r = startResidue; r < stopResidue; r++) {
			
			// Labels start one and a half button blocks in, e.g. 14 * 7 * 1.5 = 147 pixels, with
			// baselines 2 pixels above the image bottom.
			int cellLeft = cellWidth * (r - startResidue) + (int)(cellWidth * buttonWidthCells * 1.5);

			// Smaller sizes than on screen: 23 and up gives 16, 16..22 gives fontSize - 6, smaller
			// gives 8.
			int localSize = 12;
			if(fontSize >= 23){
				localSize = 16;
			}else if(fontSize > 15 && fontSize < 23){
				localSize = fontSize-6;
			}else{
				localSize = 8;
			}
			
			if(selectedSequence == null){
				String label = (new Integer(r+1)).toString();		

				if(label.equals("1")){
					g2.setFont(new Font("Helvetica", Font.PLAIN, localSize));
					g2.drawString(label, cellLeft + cellWidth/3, imageHeight-2);
				}else if(label.endsWith("0")){
					g2.setFont(new Font("Helvetica", Font.PLAIN, localSize));
					g2.drawString(label, cellLeft, imageHeight-2);

				}
			}else{
				if(r >= activeSequence.length){
					return image;
				}
				Residue res = activeSequence[r].residue;
				// Unlike the screen, gap cells and cells without a residue are never counted here,
				// so only cells carrying a residue get numbers.
				if(res != null){
					int position = res.getResidueId();				
					String label = (new Integer(position)).toString();		
					if(label.equals("1")){
						g2.setFont(new Font("Helvetica", Font.PLAIN, localSize));
						g2.drawString(label, cellLeft + cellWidth/3, imageHeight-2);
					}else if(label.endsWith("0")){
						g2.setFont(new Font("Helvetica", Font.PLAIN, localSize));
						g2.drawString(label, cellLeft, imageHeight-2);
					}
				}
			}
		}

		return image;
	}

	/**
	 * updateParameters repaints before startResidue returns to 0, so the last repaint shows the
	 * reset position.
	 */
	public void resetPanel() {
		selectedColumns.clear();
		updateParameters();
		startResidue = 0;
		repaint();
	}

	/**
	 * Only sets the check state; the item's listener does nothing on its own.
	 */
	public void setNameMenu(boolean show) {
		popupNames.setSelected(show);
	}

}
