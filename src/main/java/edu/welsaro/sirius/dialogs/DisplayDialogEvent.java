/*
 * Event contract exposing the originating display dialog and an integer set flag.
 */
package edu.welsaro.sirius.dialogs;

public interface DisplayDialogEvent
{
	public DisplayDialog getSource();
	public int getSetFlag();
}
