/*
 * Shows the Protein fragment group as a 5 by 4 grid of buttons for the fragment records at
 * positions 20 to 39 of FragmentRegistry's record Vector. processButtonClick releases the other
 * buttons here, asks the BuilderPanel to release the other panels' buttons, and stores the chosen
 * number in FragmentRegistry.activeFragment.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ProteinFragmentPanel extends JPanel implements FragmentGroupPanel{
	
	private final String NAME = "Protein";
	
	private Manager parent;
	private BuilderPanel builderPanel;
	
	private Vector buttons = new Vector();
	
	private JPanel main = new JPanel();
	
	public ProteinFragmentPanel(){
		super();
		
		setBorder(new EmptyBorder(5, 5, 5, 5));			
		setLayout(new BorderLayout());
		
		main.setLayout(new GridLayout(5,4));
		main.setPreferredSize(new Dimension(270,320));
		
		
		// These twenty positions sit between the General grid (0 to 19) and the bond records, so
		// the dictionary must list its records in that order.
		for(int i=20;i<40;i++){
			FragmentButton button = new FragmentButton((FragmentRecord)FragmentRegistry.getFragmentRecords().get(i),this);			
			main.add(button);
			buttons.add(button);			
		}									
		add(main,BorderLayout.NORTH);

	}
	
	public String getFragmentGroupName(){
		return NAME;
	}
	
	
	
	public void setParentApplication(Manager manager){
		parent=manager;	
	}
	
	public Manager getParentApplication(){
		return parent;
	}
	
	/**
	 * setBuilderPanel must be called first, since builderPanel is used here without a null check.
	 */
	public void processButtonClick(String id){
		
		//deselect all other buttons
		for(int i=0;i<buttons.size();i++){
			FragmentButton b = (FragmentButton)buttons.get(i);
			if(b.number!=id){
				b.setPressed(false);
			}
		}
		
		//deselect all other panels
		builderPanel.deselectButtons(this);
		
		FragmentRegistry.activeFragment = id;
		
		
	}
	
	public void setBuilderPanel(BuilderPanel p){
		this.builderPanel = p;
	}

	public void deselectButtons(){
		for(int i=0;i<buttons.size();i++){
			FragmentButton b = (FragmentButton)buttons.get(i);			
			b.setPressed(false);
		}
	}
	
	public void updatePanel(){
		//do nothing
	}
}
