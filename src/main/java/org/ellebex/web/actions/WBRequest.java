/*
 * Bundles one serializable request: int codes for action, content type, format and entity type,
 * taken from the class constants, plus credentials, an identifier and a payload. The constructor
 * fills only action, identifier and credentials; type, format and entityType keep their
 * first-constant defaults unless assigned later.
 */
package org.ellebex.web.actions;

import java.io.Serializable;

public class WBRequest implements Serializable
{
	
	// Action Types
	public final static int ACTION_LIST=0;
	public final static int ACTION_LOAD=1;
	public final static int ACTION_SAVE=2;
	public final static int ACTION_DELETE=3;
	public int action=ACTION_LIST;
	
	// Content Types
	public final static int TYPE_STRUCTURE=0;
	public final static int TYPE_SEQUENCE=1;
	public final static int TYPE_SEQUENCE_ALIGNMENT=2;
	public final static int TYPE_VIEW=3;
	public int type=TYPE_STRUCTURE;
	
	// Content Formats
	public final static int FORMAT_PDB=0;
	public final static int FORMAT_MOL2=1;
	public final static int FORMAT_SDF=2;
	public final static int FORMAT_ALN=3;
	public final static int FORMAT_FST=4;
	public int format=FORMAT_PDB;
	
	// Entity Type
	public final static int ENTITY_PROTEIN=0;
	public final static int ENTITY_NUCLEIC_ACID=1;
	public int entityType=ENTITY_PROTEIN;
	
	// Request information 
	public String identifier;
	/**
	 * Held as Object, so serializing the request works only if this value is serializable.
	 */
	public Object data;
	public String user;
	public String password;
	public String name;
	public String folder;
	
	
	public WBRequest(String user, String password, int action, String identifier)
	{
		super();
		this.action=action;
		this.identifier = identifier;
		this.user = user;
		this.password = password;
	}

}
