/*
 * Receiver interface for display dialog events such as ColorEvent.
 */
package edu.welsaro.sirius.dialogs;

public interface DisplayDialogListener
{
	public void processDisplayDialogEvent(DisplayDialogEvent ce);
}
