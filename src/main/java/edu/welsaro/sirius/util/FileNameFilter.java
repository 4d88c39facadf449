package edu.welsaro.sirius.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files that end with one extension.
 */
public class FileNameFilter extends FileFilter {
	private String extension;
	private String description;

	public FileNameFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension);
	}

	public String getDescription() {
		return description;
	}
}
