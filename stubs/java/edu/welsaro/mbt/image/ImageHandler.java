// Stand-in for the structure toolkit's image saving: asks for a file and writes the image in a
// format that ImageIO writes, chosen by the file's suffix (PNG when there is none).
package edu.welsaro.mbt.image;

import edu.welsaro.sirius.util.Manager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImageHandler {
	public static void saveImage(Manager manager, BufferedImage image) throws IOException {
		JFileChooser chooser = new JFileChooser(".");
		chooser.setDialogTitle("Save image");
		TreeSet suffixes = new TreeSet();
		String[] writable = ImageIO.getWriterFileSuffixes();
		for (int i = 0; i < writable.length; i++) {
			suffixes.add(writable[i].toLowerCase());
		}
		String[] all = (String[]) suffixes.toArray(new String[0]);
		chooser.setFileFilter(new FileNameExtensionFilter("Images (" + String.join(", ", all) + ")", all));
		if (chooser.showSaveDialog(manager == null ? null : manager.getApplicationFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String format = (dot > 0) ? name.substring(dot + 1).toLowerCase() : "";
		if (!suffixes.contains(format)) {
			format = "png";
			file = new File(file.getPath() + ".png");
		}
		if (!ImageIO.write(image, format, file)) {
			throw new IOException("no image writer for " + format + " takes this image");
		}
	}
}
