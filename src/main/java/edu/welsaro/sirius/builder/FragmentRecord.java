package edu.welsaro.sirius.builder;

import java.util.Vector;

/**
 * One entry of a fragment dictionary: its record number, name (and three-letter code for the
 * amino acids) and the ids of the hydrogens where it can be attached.
 */
public class FragmentRecord {

	public String number;
	public String name;
	public String code;
	public boolean aminoacid = false;
	/**
	 * Ids (Mol2 atom ids) of the hydrogens the fragment can be attached at.
	 */
	public Vector attachments = new Vector();
	/**
	 * The attachment used by default: the first of the list.
	 */
	public String attachmentAtom;

	public FragmentRecord(){
	}

	public FragmentRecord(String number, String name, String description, Vector attachments){
		this.number = number;
		this.name = name;
		if(attachments!=null){
			this.attachments = attachments;
			if(attachments.size()>0){
				attachmentAtom = (String)attachments.get(0);
			}
		}
	}

	public Vector getAttachments(){
		return attachments;
	}
}
