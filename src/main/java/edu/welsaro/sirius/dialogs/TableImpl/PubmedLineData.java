package edu.welsaro.sirius.dialogs.TableImpl;

/**
 *          This is PubmedLineData, the extension of the LineData which is used
 *          for Pubmed Data
 */

public class PubmedLineData extends LineData {

	/**
	 * The fields are public and set directly.
	 */
	public String author;

	public String year;

	public String journal;

	public String title;

	/**
	 * Leaves all four fields null.
	 */
	public PubmedLineData() {
	}

	public PubmedLineData(String author, String year, String journal, String title) {
		this.author = author;
		this.year = year;
		this.journal = journal;
		this.title = title;

	}

}
