package edu.welsaro.sirius.workbench;

import edu.welsaro.sirius.util.Manager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Window holding the folder tree of the Workbench account (WBListPanel); the display dialog flag
 * is set while it is shown.
 */
public class WBListDialog extends JDialog
{
	private Manager parent;
	private WBListPanel panel;
	private int width = 300;
	private int height = 400;

	public WBListDialog(JFrame f, Manager p, HashMap data) {
		super(f, "Workbench account", false);
		parent = p;
		panel = new WBListPanel(p, data, this);
		getContentPane().add(panel);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				parent.setDisplayDialogStatus(false);
				dispose();
			}
		});
		if (f == null) {
			setBounds(0, 0, width, height);
		} else {
			setBounds(f.getX() + f.getWidth() - width, f.getY(), width, height);
		}
		parent.setDisplayDialogStatus(true);
		setVisible(true);
	}
}
