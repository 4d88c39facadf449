/*
 * Callback that a dialog implements to receive a picked structure component and its pick mode.
 */
package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

public interface DisplayDialog
{
	public void processPick(String pickMode, StructureComponent component);
}
