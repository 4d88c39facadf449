/*
 * Shows a modal dialog with residue counts per organism as a stacked bar chart and as a table. The
 * counts come from a map of residue code to a map of organism name to Integer count. The
 * constructor first paints the chart into one BufferedImage, which also sums the grand total, then
 * hands that total to DistributionData for the table, wires the mouse handlers and popup menus,
 * and shows the dialog last. Hovering a bar draws a tooltip into the same image through the shared
 * Graphics2D. Popup items save the image, export the table as CSV, change the shared page format
 * or print, and page setup and printing each run on a new thread.
 */
package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.image.ImageHandler;
import edu.welsaro.mbt.viewables.StructureDocument;
import edu.welsaro.sirius.util.FileNameFilter;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.util.PagePrintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The dialog is modal because super receives true, so the setVisible(true) call that ends the
 * constructor blocks the caller until the dialog is closed.
 */
public class DistributionViewer extends JDialog
{
	/**
	 * Maps a residue code to a HashMap of organism name to Integer count. paintImage, mouseMoved
	 * and the table renderer all read it, and any residue or organism may be absent.
	 */
	private HashMap data;
	private JTabbedPane pane = new JTabbedPane();
    private JPanel imagePanel = new JPanel();
    private JPanel tablePanel = new JPanel();
    private JDialog distributionFrame;
    private JFrame parent;
	
    /**
     * This order fixes each residue's slot on the chart: slot i has its bar at leftMargin + 15 +
     * i*30. mouseMoved inverts that mapping, so both must change together.
     */
    private String[] aminoacids = {"A","C","D","E","F","G","H","I","K","L",
    								"M","N","P","Q","R","S","T","V","W","Y","-"};
    
    /**
     * Candidate tick steps for the y axis; paintImage takes the first entry that divides the axis
     * limit fewer than five times. Integer.MAX_VALUE divided by the last entry is 4, so a step is
     * always found for a nonnegative limit.
     */
    private int[] scales = new int[] {1,5,10,50,100,500,1000,5000,10000,50000,100000,500000,1000000,5000000,
                                      10000000,50000000,100000000,500000000};
    
	/**
	 * Sets the order in which bar segments stack upward from the axis and the order of the legend.
	 * Each name also needs an entry in colors.
	 */
	private static String[] organismList = new String[]{"Homo sapiens","Mus musculus",
			"Drosophila melanogaster","Caenorhabditis elegans",
			"Saccharomyces cerevisiae","Arabidopsis thaliana","Gallus gallus",
			"Rattus norvegicus","Xenopus laevis","Oryza sativa","Other"};
	
	private static HashMap organismLookup = new HashMap();
	
	/**
	 * Reverse lookup from a pixel's packed RGB int to an organism name. mouseMoved names an
	 * organism only when the hovered pixel's getRGB value equals one of these keys, so the keys
	 * must track the fill colors in colors.
	 */
	private HashMap organismIntColors = new HashMap();
	/**
	 * Fills organismLookup with every organism name, each mapped to an empty string.
	 */
	static
	{
		for(int i = 0; i < organismList.length; i++)
		{
			organismLookup.put(organismList[i],"");
		}
	}
	
	/**
	 * Sum of every count in data, accumulated by paintImage. It has to be filled before
	 * DistributionData is built and before any tooltip percentage is computed.
	 */
	private int total = 0;
	
    private HashMap colors = new HashMap();
    
    /**
     * The chart image. The JLabel's icon wraps it, so drawing into it through g2 and then
     * repainting updates the screen; saveImage and printImage use it as well.
     */
    private BufferedImage m_image;
    /**
     * Graphics of m_image, created by paintImage and kept for drawing and erasing tooltips; it
     * stays null until paintImage runs.
     */
    private Graphics2D g2;
	
    private JTable m_table;
    private DistributionData m_data;
    private JScrollPane sp = new JScrollPane();
    private JViewport viewport = new JViewport();
    /**
     * Chart geometry: the plot runs in y from topMargin (50) to imageHeight - bottomMargin (600),
     * which is 550 pixels, and the first bar starts 15 pixels right of leftMargin.
     */
    private int imageWidth = 920;
    private int imageHeight = 660;
    private int leftMargin = 50;
    private int bottomMargin = 60;
    private int topMargin = 50;

    private int rowHeight = 18;
    
    private Object value = new Object();

    private MouseInputAdapter imageMouse;
    private MouseInputAdapter tableMouse;
    	
    /**
     * These counters are static, so the press, release and click counting in the mouse handlers is
     * shared by every open viewer.
     */
    protected static int imageMouseCounter = 0;
	protected static int tableMouseCounter = 0;
	
	private JPopupMenu imagePopup;
	private JPopupMenu tablePopup;
	
	/**
	 * Built fresh by printImage or printData and set back to null once the print dialog is done.
	 */
	private Book book = null;
	/**
	 * Starts as the default page turned to landscape. printSetupHandler replaces it, and both
	 * print paths read it.
	 */
	public PageFormat mPageFormat;
	protected int m_maxNumPage = 1;

	private Manager callable;
	
	public DistributionViewer(JFrame frame, StructureDocument structure, HashMap dataMap)
	{
		super(frame,"Residue distribution",true);
		parent = frame;
		data = dataMap;
		// Kept so that saveImage can pass this Manager to ImageHandler.
		callable = structure.parent;
		
		colors.put("Homo sapiens",Color.red);
		colors.put("Mus musculus",new Color(100,200,255));
		colors.put("Drosophila melanogaster",new Color(255,0,255));
		colors.put("Caenorhabditis elegans",Color.blue);
		colors.put("Saccharomyces cerevisiae",Color.yellow);
		colors.put("Arabidopsis thaliana",new Color(0,170,0));
		colors.put("Gallus gallus",new Color(100,100,255));
		colors.put("Rattus norvegicus",new Color(150,0,0));
		colors.put("Xenopus laevis",new Color(150,150,0));
		colors.put("Oryza sativa",new Color(0,200,0));
		colors.put("Other",new Color(160,160,160));
		
		organismIntColors.put(new Integer(-65536),"Homo sapiens");
		organismIntColors.put(new Integer(-16733696),"Arabidopsis thaliana");
		organismIntColors.put(new Integer(-65281),"Drosophila melanogaster");
		organismIntColors.put(new Integer(-16776961),"Caenorhabditis elegans");
		organismIntColors.put(new Integer(-256),"Saccharomyces cerevisiae");
		organismIntColors.put(new Integer(-10172161),"Mus musculus");
		organismIntColors.put(new Integer(-6946816),"Rattus norvegicus");
		organismIntColors.put(new Integer(-10197761),"Gallus gallus");
		organismIntColors.put(new Integer(-6908416),"Xenopus laevis");
		organismIntColors.put(new Integer(-16726016),"Oryza sativa");
		organismIntColors.put(new Integer(-6250336),"Other");
		
		imagePanel.setPreferredSize(new Dimension(880,695));
		tablePanel.setPreferredSize(new Dimension(880,695));
	
		tablePanel.setLayout(new BorderLayout());
		
		// This call has to come before DistributionData is built below, because paintImage is what
		// fills total. It also creates g2, which the hover handler draws with.
		Image graph = paintImage();
			
		ImageIcon icon = new ImageIcon(graph);
		JLabel image = new JLabel(icon);
		imagePanel.add(image);

		imagePopup = createImagePopup();
		
		// Every press, release and click calls start, which counts the calls and acts only on
		// every third one. If any of those events was a popup trigger, the menu shows at the
		// position of the last event. A normal press, release and click sequence makes three
		// calls.
		imageMouse = new MouseInputAdapter()
		{
	     	boolean popup = false;
			public void mousePressed(MouseEvent e)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				checkPopup(e);
			}
			public void mouseReleased(MouseEvent e)
			{
				checkPopup(e);
			}
			public void mouseClicked(MouseEvent e)
			{
				checkPopup(e);
			}
			public void checkPopup(MouseEvent e)
			{
				if(e.isPopupTrigger())
				{
					popup = true;
				}
				start(e,popup);
	        }
			public void start(MouseEvent e, boolean show)
			{
				imageMouseCounter++;
				if(imageMouseCounter == 3)
				{
					imageMouseCounter = 0;
						
					if(popup)
					{
						imagePopup.show(imagePanel,e.getX(),e.getY());
					}
					popup = false;
				}
			}
			// Hit test for tooltips. For example, x = 130 gives spanX 65 and index 2 (residue D),
			// whose bar spans 125 to 140, so the pixel under the cursor is checked. x = 150 maps
			// to the same index but falls in the gap and erases. A small negative spanX truncates
			// to index 0 but then fails the bounds check.
			public void mouseMoved(MouseEvent e)
			{
				int lastX = e.getX();
				int lastY = e.getY();
				
				int spanX = lastX - leftMargin - 15;
				int index = spanX/30;

				if(index > aminoacids.length - 1 || index < 0)
				{
					eraseTooltip();
					return;
				}
				
				String aminoacid = aminoacids[index];
				
				int left = leftMargin + 15 + index*30;
				int right = left + 15;
				
				if(lastX > left && lastX < right)
				{
					// The pixel color tells which stacked segment is under the cursor. The white
					// background, and any color that is not a key in organismIntColors, erase the
					// tooltip instead.
					int pixel = m_image.getRGB(lastX,lastY);
					if( pixel == Color.white.getRGB())
					{
						eraseTooltip();
						return;
					}
					if(organismIntColors.containsKey(new Integer(pixel)))
					{
						String organism = (String)organismIntColors.get(new Integer(pixel));
						HashMap temp = (HashMap)data.get(aminoacid);
						int resCount = ((Integer)temp.get(organism)).intValue();
						// Integer percent of the grand total, truncated: 7 counts out of 40 gives
						// 17.
						int percent = (resCount*100)/total;
						String tooltip = "";
						if(resCount == 1)
						{
							tooltip = organism+": "+resCount+" occurrence of "+aminoacid+" ("+percent+"%)";
						}
						else
						{
							tooltip = organism+": "+resCount+" occurrences of "+aminoacid+" ("+percent+"%)";
						}
						// Clears the previous tooltip before drawing. The text is painted straight
						// into m_image at (530, 645), inside the box that eraseTooltip whitens.
						eraseTooltip();
						
						g2.setColor(Color.black);
						g2.setFont(new Font("Helvetica",Font.PLAIN,16));
						g2.drawString(tooltip,530,(imageHeight-15));
						repaint();
					}
					else
					{
						eraseTooltip();
					}
				}
				else
				{
					eraseTooltip();
				}
			}
		};
		image.addMouseListener(imageMouse);
		image.addMouseMotionListener(imageMouse);

		viewport = sp.getViewport();
		viewport.setBackground(Color.white);
		tablePanel.add(sp,BorderLayout.CENTER);
		tablePanel.setBorder(new EmptyBorder(10,5,5,5));
		
		this.distributionFrame = this;
		
		// total is already final at this point because paintImage ran above.
		m_data = new DistributionData(data,total);
		m_table = new JTable();
        m_table.setAutoCreateColumnsFromModel(false);
        m_table.setModel(m_data);
        m_table.setRowSelectionAllowed(true);
        m_table.setCellSelectionEnabled(true);
        m_table.setRowHeight(rowHeight);
		
		// When the data rows would not fill the 695-pixel panel, blank rows are added so the table
		// looks full, and the vertical scroll bar is turned off. Example: 21 rows use 378 pixels
		// and leave 317, so 317/18 + 2 = 19 blanks are added.
		int rows = m_data.getDataRowCount();
		
		int totalHeight = rows*rowHeight;
		if(totalHeight < tablePanel.getPreferredSize().height)
		{
			int blanks = (tablePanel.getPreferredSize().height - totalHeight)/rowHeight + 2;
			m_data.addBlanks(blanks);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}
		
		tablePopup = createTablePopup();
		
		tableMouse = new MouseInputAdapter()
		{
	     	boolean popup = false;
			public void mousePressed(MouseEvent e)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				checkPopup(e);
			}
			public void mouseReleased(MouseEvent e)
			{
				checkPopup(e);
			}
			public void mouseClicked(MouseEvent e)
			{
				checkPopup(e);
			}
			public void checkPopup(MouseEvent e)
			{
				if(e.isPopupTrigger())
				{
					popup = true;
				}
				start(e,popup);
	        }
			public void start(MouseEvent e, boolean show)
			{
				tableMouseCounter++;
				if(tableMouseCounter == 3)
				{
					tableMouseCounter = 0;
						
					if(popup)
					{
						tablePopup.show(m_table,e.getX(),e.getY());
					}
					popup = false;
				}
			}
		};
		m_table.addMouseListener(tableMouse);
		m_table.addMouseMotionListener(tableMouse);
		
		ColorRenderer renderer = null;
		// Adds 23 columns, indexes 0 through aminoacids.length + 1. Each gets its own renderer,
		// and its width and alignment come from DistributionData, so the model must define at
		// least that many column descriptors.
		for (int k = 0; k <= aminoacids.length + 1; k++) 
		{
        	renderer = new ColorRenderer(data);
        	renderer.setHorizontalAlignment(m_data.m_columns[k].m_alignment);
        	TableColumn column = new TableColumn(k,m_data.m_columns[k].m_width,renderer,null);
        	m_table.addColumn(column);
    	}
        
        JTableHeader header = m_table.getTableHeader();
        header.setUpdateTableInRealTime(false);
        
        viewport.setView(m_table);
        
		
        //PANE
 
        pane.addTab("   Bar graph   ",imagePanel);
        pane.addTab("   Distribution table   ",tablePanel);
        pane.setPreferredSize(new Dimension(930,700));
        getContentPane().add(pane);
        
        addWindowListener(new WindowAdapter()
        {
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
				dispose();
			}
		});

		// Used only to get a default page, which is set to landscape for both print paths.
		PrinterJob pj = PrinterJob.getPrinterJob();
		mPageFormat = pj.defaultPage();
		mPageFormat.setOrientation(PageFormat.LANDSCAPE);
		pj = null;
		
        setTitle("Residue distribution at the selected position in the alignment");
        setSize(new Dimension(950,725));
        setLocationRelativeTo(null);
		setResizable(false);
		
		setVisible(true);
	}

	/**
	 * Whitens the 380 by 30 box at (525, imageHeight - 35) that holds the hover text, so that
	 * saves and prints made afterwards carry no tooltip.
	 */
	public void eraseTooltip()
	{
		g2.setColor(Color.white);
		g2.fillRect(525,imageHeight-35,380,30);
		repaint();
	}
	
	/**
	 * Draws the whole chart into a new image in this order: frame and axes, a residue label under
	 * each bar slot, a y axis scaled to the tallest stack, the legend, then one stacked bar per
	 * residue. It also adds every count into total, so each call adds the counts again.
	 */
	public Image paintImage()
	{
		m_image = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
		g2 = m_image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.white);
		g2.fillRect(0,0,imageWidth,imageHeight);
		
		g2.setColor(Color.black);
		g2.drawRect(0,0,imageWidth-1,imageHeight-1);
		
		g2.drawLine(leftMargin,30,leftMargin,600);
		g2.drawLine(leftMargin,600,leftMargin+640,600);
		
		g2.setFont(new Font("Helvetica",Font.BOLD,12));
		
		for(int i = 0; i < aminoacids.length; i++)
		{
			g2.drawString(aminoacids[i],leftMargin + 15 + i*30 + 5,615);
		}
		
		Set set = data.keySet();
		Iterator it = set.iterator();
		
		int maxCount = 0;
		
		while(it.hasNext())
		{
			String aminoacid = (String)it.next();
			HashMap temp = (HashMap)data.get(aminoacid);
			Set orgKeys = temp.keySet();
			Iterator j = orgKeys.iterator();
			int aaTotal = 0;
			while(j.hasNext())
			{
				String org = (String)j.next();
				int counter = ((Integer)temp.get(org)).intValue();
				aaTotal += counter;
				total += counter;
			}
			if(aaTotal > maxCount)
			{
				maxCount = aaTotal;
			}
		}
		// Scale example: a tallest stack of 37 gives a limit of 46. 46/1 and 46/5 are 5 or more
		// but 46/10 is 4, so the ticks step by 10. Then span is 5 and units is 50 over the
		// 550-pixel plot, so one pixel is about 0.09 counts and a count of 20 is drawn 220 pixels
		// tall.
		int verticalLimit = (int)(maxCount*1.25);
		
		int interval = 0;
		for(int i = 0; i < scales.length; i++)
		{
			int ratio = verticalLimit/scales[i];
			if(ratio < 5)
			{
				interval = scales[i];
				break;
			}
		}
		int span = verticalLimit/interval + 1;
		int units = span*interval;
		int graphHeight = imageHeight - topMargin - bottomMargin;
		double ratio = (double)units/(double)graphHeight;
		
		g2.setColor(Color.black);
		g2.setFont(new Font("Helvetica",Font.PLAIN,10));
		
		// Draws span + 1 ticks, from 0 up to units. The top tick lands at topMargin because units
		// maps to the full plot height.
		int counter = 0;
		int startY = imageHeight - bottomMargin;
		int Y = 0;
		do
		{
			int value = counter*interval;
			Y = (int)((double)value/ratio);
			g2.drawLine(leftMargin - 10,startY - Y,leftMargin,startY - Y);
			g2.drawString(new Integer(value).toString(),leftMargin - 38,startY - Y + 3);
			counter++;
		}
		while(counter <= span);
		
		// The legend sits to the right of the plot, with one swatch every 25 pixels starting at y
		// 80.
		int rectX = leftMargin + 650;
		int rectY = 80;
		g2.setFont(new Font("Helvetica",Font.PLAIN,12));
		for(int i = 0; i < organismList.length; i++)
		{
			String org = organismList[i];
			g2.setColor((Color)colors.get(org));
			g2.fillRect(rectX,rectY,40,15);
			g2.setColor(Color.black);
			g2.drawRect(rectX,rectY,40,15);
			g2.drawString(org,rectX + 50,rectY + 12);
			rectY += 25;
		}
		
		// Each residue's bar is 15 pixels wide within a 30-pixel slot. Segments stack upward in
		// organismList order, each starting where the truncated heights below it end.
		int startX = leftMargin + 15;
		
		for(int j = 0; j < aminoacids.length; j++)
		{
			int baseY = imageHeight - bottomMargin;
			String aminoacid = aminoacids[j];
			HashMap temp = (HashMap)data.get(aminoacid);
			int baseHeight = 0;
			for(int k = 0; k < organismList.length; k++)
			{
				try //some amino acids have no count for some organisms; those are skipped
				{
					// For a missing organism, temp.get returns null and the unboxing throws before
					// anything is drawn. For a residue absent from data, temp itself is null, so
					// its whole bar is skipped.
					int count = ((Integer)temp.get(organismList[k])).intValue();
					int pixels = (int)((double)count/ratio);
					g2.setColor((Color)colors.get(organismList[k]));
					g2.fillRect(startX,baseY - baseHeight - pixels,15,pixels);
					g2.setColor(Color.black);
					g2.drawRect(startX,baseY - baseHeight - pixels,15,pixels);
					baseHeight += pixels;
				}
				catch(Exception e) {}
			}
			startX += 30;
		}
		return m_image;
	}
	
	/**
	 * Builds a menu with a disabled blank first entry, then save, page setup, print and close.
	 * Save repaints afterwards so the erased tooltip area is shown.
	 */
	public JPopupMenu createImagePopup()
	{
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem blank = new JMenuItem("");
		blank.setEnabled(false);
		
		JMenuItem save = new JMenuItem("Save image...");
		save.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				saveImage();
				repaint();
			}
		});
		
		JMenuItem printSetup = new JMenuItem("Print setup...");
		printSetup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				printSetupHandler();
			}
		});
		
		JMenuItem print = new JMenuItem("Print image...");
		print.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				printImage();
			}
		});
		
		JMenuItem close = new JMenuItem("Close");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				setVisible(false);
				dispose();
			}
		});
		
		popup.add(blank);
		popup.add(save);
		popup.add(new JSeparator());
		popup.add(printSetup);
		popup.add(print);
		popup.add(new JSeparator());
		popup.add(close);
		
		return popup;
	}
	
	/**
	 * Erases the tooltip first so it is not written into the saved image. ImageHandler receives
	 * the Manager taken from the structure document.
	 */
	public void saveImage()
	{		
		eraseTooltip();
		try
		{
			ImageHandler.saveImage(callable,m_image);
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(this,"File writing error: "+e,"Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Starts its own thread, so printImage returns at once. The thread builds a one-page Book
	 * holding the chart, sized to the imageable width and 90 percent of the imageable height of
	 * mPageFormat, and prints only if the user confirms the dialog.
	 */
	public void printImage()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				PrinterJob pj = PrinterJob.getPrinterJob();
		
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				book = new Book();
			
				int iWidth = m_image.getWidth();
				int iHeight = m_image.getHeight();
				
				double aspectRatio = imageWidth/imageHeight;
				int pageWidth = (int)mPageFormat.getImageableWidth();
				int pageHeight = (int)(mPageFormat.getImageableHeight()*0.9);
								
				PagePrintable p = new PagePrintable(m_image,pageWidth,pageHeight,iWidth,iHeight);
				book.append(p,mPageFormat);
				
				pj.setPageable(book);
		
				if(pj.printDialog())
				{
					try
					{
						pj.print();
					}
					catch(PrinterException pe)
					{
						System.out.println("Exception "+pe);
						JOptionPane.showMessageDialog(distributionFrame,"Printing error: "+pe,"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
		
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
				book = null;
			}
		};
		t.start();
	}
	
	/**
	 * Builds the table's menu: a disabled blank entry, CSV export, page setup, table printing and
	 * close. Printing is started on a new thread.
	 */
	public JPopupMenu createTablePopup()
	{
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem blank = new JMenuItem("");
		blank.setEnabled(false);
		
		JMenuItem save = new JMenuItem("Export table...");
		save.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JFileChooser chooser = new JFileChooser(".");
				chooser.setDialogTitle("Save as a CSV file...");
				chooser.setSelectedFile(new File("*.csv"));
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
	
				FileNameFilter filter = new FileNameFilter("csv","CSV files");
				chooser.setFileFilter(filter);
		
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int result = chooser.showSaveDialog(null);
				if(result == JFileChooser.CANCEL_OPTION)
				{
					return;
				}
				File filename = chooser.getSelectedFile();
				String fname = filename.toString();
				
				// Example: data becomes data.csv, and so does a name that starts with a dot, while
				// table.txt is kept as typed.
				int dot = filename.getName().lastIndexOf(".");
				// Appends .csv only when the file name has no dot after its first character.
				if(dot <= 0)
				{
					fname = fname+".csv";
				}
				saveTable(fname);
				
				repaint();
				
				chooser = null;
			}
		});
		
		JMenuItem printSetup = new JMenuItem("Print setup...");
		printSetup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				printSetupHandler();
			}
		});
		
		JMenuItem print = new JMenuItem("Print table...");
		print.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The action event arrives on the Swing event thread, so printData's page
				// rendering and print dialog are moved onto a new thread.
				Thread runner = new Thread()
				{
					public void run()
				 	{
						printData();
				 	}
				};
				runner.start();
			}
		});
		
		JMenuItem close = new JMenuItem("Close");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				setVisible(false);
				dispose();
			}
		});
		
		popup.add(blank);
		popup.add(save);
		popup.add(new JSeparator());
		popup.add(printSetup);
		popup.add(print);
		popup.add(new JSeparator());
		popup.add(close);
		
		return popup;
	}
	
	/**
	 * Writes a header row of column titles, then only the real data rows, because getDataRowCount
	 * leaves out the padding blanks. Cells are joined by commas and null cells are written as "-".
	 * It also erases the chart tooltip.
	 */
	public void saveTable(String fname)
	{
		String filename = fname;
		fname = null;
				
		eraseTooltip();
		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			PrintWriter writer = new PrintWriter(out);
			
			String line = "";
				
			for(int i = 0; i < m_table.getColumnCount(); i++)
			{
				line += m_data.m_columns[i].getTitle();
				if(i != m_table.getColumnCount() - 1)
				{
					line += ",";
				}
			}
			writer.println(line);
				
			for(int j = 0; j < m_data.getDataRowCount(); j++)
			{
				line = "";
				for(int k = 0; k < m_table.getColumnCount(); k++)
				{
					Object cell = m_data.getValueAt(j,k);
					String value = (cell == null) ? "-" : cell.toString();
					line += value;
					if(k != m_table.getColumnCount() - 1)
					{
						line += ",";
					}
				}
				writer.println(line);
			}
			writer.flush();
			writer.close();
			JOptionPane.showMessageDialog(null,"Table saved to "+filename);
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(this,"File writing error: "+e,"Error",JOptionPane.ERROR_MESSAGE);
		}
		filename = null;	
	}
	
	/**
	 * pageDialog returns the original format unchanged when the user cancels, so mPageFormat is
	 * replaced only by a confirmed choice.
	 */
	public void printSetupHandler()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				PrinterJob pj = PrinterJob.getPrinterJob();
				mPageFormat = pj.pageDialog(mPageFormat);
			}
		};
		t.start();
	}
	
	/**
	 * Renders the table into page images 1.7 times the imageable size, then prints them as a Book.
	 * Each page starts with a bold header row, and data rows follow at the font height until y
	 * passes the image height. The page is then appended and a new one begins. The loop walks
	 * m_table.getRowCount, so padding blank rows are printed too.
	 */
	public void printData()
	{
		PrinterJob pj = PrinterJob.getPrinterJob();
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		book = new Book();
		
		int pageWidth = 0;
		int pageHeight = 0;
		
		if(mPageFormat.getOrientation() == PageFormat.PORTRAIT)
		{
			pageWidth = (int)mPageFormat.getImageableWidth();
			pageHeight = (int)mPageFormat.getImageableHeight();
		}
		else
		{	
			pageWidth = (int)mPageFormat.getImageableWidth();
			pageHeight = (int)mPageFormat.getImageableHeight();
		}
		
		boolean newPage = true;
		BufferedImage m_image = null;
		Graphics2D g = null;
		FontMetrics fm = null;
		
		int y = 20;
				
		// Drawing area per page in image pixels; PagePrintable is given both this size and the
		// page size.
		int imageWidth = (int)(pageWidth*1.7);
		int imageHeight = (int)(pageHeight*1.7);
		
		int nRow = 0;
		do
		{
			if(newPage)
			{
				m_image = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
				g = m_image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				newPage = false;
				
				g.setColor(Color.white);
				g.fillRect(0,0,imageWidth,imageHeight);
				
				g.setColor(Color.black);
				Font headerFont = m_table.getFont().deriveFont(Font.BOLD);
				g.setFont(headerFont);
				fm = g.getFontMetrics();
				
				TableColumnModel colModel = m_table.getColumnModel();
				int nColumns = colModel.getColumnCount();
				
				int[] x = new int[nColumns];
				x[0] = 5;
				
				int h = fm.getAscent();
				y += h;
				for(int nCol = 0; nCol < nColumns; nCol++)
				{
					TableColumn tk = colModel.getColumn(nCol);
					int width = tk.getWidth();
					// Header titles stop at the first column that would pass the right edge of the
					// image.
					if(x[nCol] + width > imageWidth)
					{
						nColumns = nCol;
						break;
					}
					if(nCol + 1 < nColumns)
					{
						x[nCol+1] = x[nCol] + width;
					}
					
					// The column was built without an identifier, so getIdentifier falls back to
					// the header value, which JTable.addColumn filled from the model's column
					// name.
					String title = (String)tk.getIdentifier();
					g.drawString(title,x[nCol],y);
				}
				y += (h*2);
			}
			
			g.setFont(m_table.getFont());
			fm = g.getFontMetrics();
			int h = fm.getHeight();
			
			int lineX = 5;
			for(int nCol = 0; nCol < m_table.getColumnCount(); nCol++)
			{
				TableColumn tk = m_table.getColumnModel().getColumn(nCol);
				int width = tk.getWidth();
				// Reads through the view-to-model column mapping, so reordered columns still print
				// their own data.
				int col = m_table.getColumnModel().getColumn(nCol).getModelIndex();
				Object obj = m_data.getValueAt(nRow,col);
				String str = (obj == null) ? "-" : obj.toString();
				
				// First-column text wider than its cell is cut off by painting white over the
				// overflow, starting 5 pixels before the cell's right edge.
				if(nCol == 0)
				{
					int w = fm.stringWidth(str);
					if(w > (width - 2))
					{
						g.drawString(str,lineX,y);
						g.setColor(Color.white);
						g.fillRect(lineX+width-5,y-h,w,h+2);
						g.setColor(Color.black);
					}
					else
					{
						g.drawString(str,lineX,y);
					}
				}
				else
				{
					g.drawString(str,lineX,y);
				}
				lineX += width;
			}
			y += h;
			
			// Page break: the filled page goes into the book, and a new blank page with a header
			// starts again at y = 20.
			if(y > imageHeight)
			{
				PagePrintable p = new PagePrintable(m_image,pageWidth,pageHeight,imageWidth,imageHeight);
				book.append(p,mPageFormat);
				
				m_image = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
				g = m_image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				newPage = false;
				
				g.setColor(Color.white);
				g.fillRect(0,0,imageWidth,imageHeight);
				
				y = 20;
				
				g.setColor(Color.black);
				Font headerFont = m_table.getFont().deriveFont(Font.BOLD);
				g.setFont(headerFont);
				fm = g.getFontMetrics();

				TableColumnModel colModel = m_table.getColumnModel();
				int nColumns = colModel.getColumnCount();
				
				int[] x = new int[nColumns];
				x[0] = 5;
				
				y += fm.getAscent();
				for(int nCol = 0; nCol < nColumns; nCol++)
				{
					TableColumn tk = colModel.getColumn(nCol);
					int width = tk.getWidth();
					if(x[nCol] + width > imageWidth)
					{
						nColumns = nCol;
						break;
					}
					if(nCol + 1 < nColumns)
					{
						x[nCol+1] = x[nCol] + width;
					}
					
					String title = (String)tk.getIdentifier();
					g.drawString(title,x[nCol],y);
				}
				y += h;
			}
			nRow++;
		}
		while(nRow <= m_table.getRowCount()-1);
		
		// The last, partly filled page is appended after the loop ends.
		PagePrintable p = new PagePrintable(m_image,pageWidth,pageHeight,imageWidth,imageHeight);
		book.append(p,mPageFormat);
		
		pj.setPageable(book);
		
		if(pj.printDialog())
		{
			try
			{
				pj.print();
			}
			catch(PrinterException pe)
			{
				System.out.println("Exception "+pe);
				JOptionPane.showMessageDialog(this,"Printing error: "+pe,"Error",JOptionPane.ERROR_MESSAGE);
			}
		}
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		book = null;
	}
	
	/**
	 * Writes the image to a fixed path using the writer at position 2 of the list that
	 * getWriterFormats builds. On failure it only prints a message and the stack trace.
	 */
	private void savePrint(BufferedImage image, String filename)
	{
		try
		{
			File file = new File("D:\\print"+filename+".png");
		
			FormatDescriptor fd = (FormatDescriptor)getWriterFormats().elementAt(2);
			ImageWriter imageWriter = fd.imageWriter;  
    						
			FileOutputStream fout = new FileOutputStream(file);
			ImageOutputStream ios = ImageIO.createImageOutputStream(fout);
			imageWriter.setOutput(ios);
			imageWriter.write(image);
			fout.close();
		}
		catch(IOException ie)
		{
			System.out.println("Unable to save image");
			ie.printStackTrace();
		}
	}
	
	/**
	 * Lists one FormatDescriptor per distinct lowercase file suffix across all ImageIO writers.
	 * The first writer seen for a suffix keeps it, following the order in which ImageIO reports
	 * format names.
	 */
	private static Vector getWriterFormats()
	{
		Vector formats = new Vector();
		Hashtable seen = new Hashtable();
		String[] names = ImageIO.getWriterFormatNames();
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			Iterator writers = ImageIO.getImageWritersByFormatName(name);
			while (writers.hasNext())
			{
				ImageWriter iw = (ImageWriter) writers.next();
				ImageWriterSpi iws = iw.getOriginatingProvider();
				String[] suffixes = iws.getFileSuffixes();
				boolean allseen = true;
				for (int j = 0; j < suffixes.length; j++)
				{
					String suffix = suffixes[j];
					suffix = suffix.toLowerCase();
					if (!seen.containsKey(suffix))
					{
						seen.put(suffix, suffix);
						String description = name + " (*." + suffix + ")";
						FormatDescriptor fd = new FormatDescriptor(suffix, iw, description);
						formats.addElement(fd);
					}
				}
			}
		}
		return formats;
	}
	
	/**
	 * Pairs a file suffix with its writer. toString returns the description, built as the format
	 * name followed by the suffix pattern in parentheses, for display.
	 */
	private static class FormatDescriptor
	{
		public String suffix;
		public ImageWriter imageWriter;
		public String description;
		
		public FormatDescriptor(String suffix, ImageWriter imageWriter, String description)
		{
			this.suffix = suffix;
			this.imageWriter = imageWriter;
			this.description = description;
		}
		
		public String toString()
		{
			return description;
		}
	}
}
