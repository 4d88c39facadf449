/*
 * Prints one page with a stored image at the corner of the printable area, shrunk evenly to fit
 * the given page size but never enlarged.
 */
package edu.welsaro.sirius.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * One printed page holding an image, scaled down to fit the page.
 */
public class PagePrintable implements Printable {
	private BufferedImage image;
	private int pageWidth;
	private int pageHeight;
	private int imageWidth;
	private int imageHeight;

	public PagePrintable(BufferedImage image, int pageWidth, int pageHeight, int imageWidth, int imageHeight) {
		this.image = image;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public int print(Graphics g, PageFormat format, int pageIndex) {
		Graphics2D g2 = (Graphics2D) g;
		// Starts the drawing at the printable area instead of the paper's corner.
		g2.translate(format.getImageableX(), format.getImageableY());
		// The smaller ratio keeps the shape: a 1000x500 image on a 500x800 page gives min(0.5,
		// 1.6) = 0.5 and is drawn 500x250.
		double scale = Math.min(1.0, Math.min((double) pageWidth / imageWidth, (double) pageHeight / imageHeight));
		g2.drawImage(image, 0, 0, (int) (imageWidth * scale), (int) (imageHeight * scale), null);
		return PAGE_EXISTS;
	}
}
