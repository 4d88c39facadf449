/*
 * Shows the General fragment group as a 5 by 4 grid of buttons for the first 20 fragment records
 * plus a row of four bond buttons, all taken by position from FragmentRegistry's record Vector.
 * processButtonClick releases the other buttons here, asks the BuilderPanel to release other
 * panels' buttons, and records the choice in FragmentRegistry.activeFragment.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel holding the general purpose fragments
 */
public class GeneralFragmentPanel extends JPanel implements FragmentGroupPanel{
	
	private final String NAME = "General";
	
	private Manager parent;
	private BuilderPanel builderPanel;
	
	/**
	 * Every button this panel creates, grid and bond row alike, so both are released together.
	 */
	private Vector buttons = new Vector();
	
	private JPanel main = new JPanel();
	private JPanel bondPanel = new JPanel();
	
	public GeneralFragmentPanel(){
		super();
		
		setBorder(new EmptyBorder(5, 5, 5, 5));			
		setLayout(new BorderLayout());
		
		main.setLayout(new GridLayout(5,4));
		main.setPreferredSize(new Dimension(270,320));
		
		//there are 20 "general" fragments...
		for(int i=0;i<20;i++){
			FragmentButton button = new FragmentButton((FragmentRecord)FragmentRegistry.getFragmentRecords().get(i),this);			
			main.add(button);
			buttons.add(button);			
		}		
		
		add(main,BorderLayout.NORTH);
					
		bondPanel.setLayout(new GridLayout(1,5));
		bondPanel.setPreferredSize(new Dimension(270,60));
		
		// Positions 40 to 43 are where FragmentRegistry's four bond records land when the
		// dictionary holds 40 records.
		for(int i=40;i<44;i++){
			FragmentButton button = new FragmentButton((FragmentRecord)FragmentRegistry.getFragmentRecords().get(i),this);			
			bondPanel.add(button);
			buttons.add(button);
		}
		add(bondPanel,BorderLayout.SOUTH);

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
	 * builderPanel must be set through setBuilderPanel before this runs. Buttons whose number
	 * differs from id are unpressed, leaving the pressed one alone.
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
