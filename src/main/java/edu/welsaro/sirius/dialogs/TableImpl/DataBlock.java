package edu.welsaro.sirius.dialogs.TableImpl;

import java.io.Serializable;

/**
 * One record of a result set: the row source of the result tables. The id is the DataSet key;
 * the other fields are filled by whoever builds the set (record browsers, BLAST and PubMed
 * searches) and stay null otherwise.
 */
public class DataBlock implements Serializable {
	private String id;
	private String name;
	private String description;

	// BLAST hits
	private String accession;
	private String evalue;

	// PubMed citations
	private String author;
	private String year;
	private String journal;
	private String title;

	public DataBlock(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAccession() {
		return accession;
	}

	public void setAccession(String accession) {
		this.accession = accession;
	}

	public String getEvalue() {
		return evalue;
	}

	public void setEvalue(String evalue) {
		this.evalue = evalue;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getJournal() {
		return journal;
	}

	public void setJournal(String journal) {
		this.journal = journal;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
