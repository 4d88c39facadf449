package edu.welsaro.sirius.workbench;

/**
 * One item saved in the Workbench account, as the list reply describes it. Two records are the
 * same item when their ids are equal.
 */
public class WBEntry
{
	private String id;
	private String name;
	private int type;
	private String folder;
	private String format;
	private boolean loaded = false;

	public WBEntry() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean equals(Object o) {
		if (!(o instanceof WBEntry)) return false;
		String other = ((WBEntry)o).getId();
		return (id == null) ? other == null : id.equals(other);
	}

	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}
}
