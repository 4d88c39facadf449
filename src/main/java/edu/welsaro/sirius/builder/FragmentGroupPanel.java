package edu.welsaro.sirius.builder;

import edu.welsaro.sirius.util.Manager;

/**
 * A palette of fragment buttons shown as one tab of the BuilderPanel.
 */
public interface FragmentGroupPanel {

	public String getFragmentGroupName();

	public void setParentApplication(Manager manager);

	public Manager getParentApplication();

	/**
	 * Called by a FragmentButton of this panel with the button's record number.
	 */
	public void processButtonClick(String id);

	public void setBuilderPanel(BuilderPanel p);

	public void deselectButtons();

	/**
	 * Re-reads the records the panel shows.
	 */
	public void updatePanel();
}
