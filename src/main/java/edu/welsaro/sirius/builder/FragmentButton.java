package edu.welsaro.sirius.builder;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * A toggle button for one fragment (or bond) record. A click chooses the record through its
 * panel.
 */
public class FragmentButton extends JToggleButton {

	/**
	 * The record number; the panels compare it by reference with the id this button passes.
	 */
	public String number;
	private FragmentGroupPanel panel;

	public FragmentButton(FragmentRecord r, FragmentGroupPanel p){
		super(r.name);
		panel = p;
		number = r.number;
		setMargin(new Insets(1, 1, 1, 1));
		setFont(getFont().deriveFont(Font.PLAIN, 10f));
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setSelected(true);
				panel.processButtonClick(number);
			}
		});
	}

	public void setPressed(boolean pressed){
		setSelected(pressed);
	}
}
