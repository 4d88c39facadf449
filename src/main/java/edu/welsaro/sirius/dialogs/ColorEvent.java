/*
 * Event object whose public color fields are filled in directly by the sender; getSource returns
 * the dialog given to the constructor and getSetFlag returns setFlag.
 */
package edu.welsaro.sirius.dialogs;

import edu.welsaro.mbt.StructureComponent;

import java.awt.Color;

public class ColorEvent implements DisplayDialogEvent
{
	private DisplayDialog parent = null;
	public int setFlag;
	public int colorType;
	public Color structureColor;
	public String componentId;
	public StructureComponent structureComponent;

	public ColorEvent(DisplayDialog d)
	{
		parent = d;
	}

	public DisplayDialog getSource()
	{
		return parent;
	}

	public int getSetFlag()
	{
		return setFlag;
	}
}
