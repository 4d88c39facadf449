/*
 * Shows the custom fragment records of FragmentRegistry as toggle buttons in a four-column grid,
 * with a Delete button below. A click unpresses the other buttons here, has the BuilderPanel
 * release those of the other panels, then makes the record FragmentRegistry.activeFragment.
 * updatePanel rebuilds the grid from the registry each time, and a delete goes through the
 * registry before the builder refreshes.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Palette of the user's own fragments (~/.sirius/custom_fragments.dic), with a button that
 * deletes the chosen one.
 */
public class CustomFragmentPanel extends JPanel implements FragmentGroupPanel{

	private final String NAME = "Custom";

	private Manager parent;
	private BuilderPanel builderPanel;

	private Vector buttons = new Vector();

	private JPanel main = new JPanel();
	private JButton deleteButton = new JButton("Delete");

	public CustomFragmentPanel(){
		super();

		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout());

		main.setLayout(new GridLayout(0,4));
		add(main,BorderLayout.NORTH);

		deleteButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				deleteSelected();
			}
		});
		JPanel south = new JPanel();
		south.add(deleteButton);
		add(south,BorderLayout.SOUTH);

		updatePanel();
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

	public void processButtonClick(String id){
		for(int i=0;i<buttons.size();i++){
			FragmentButton b = (FragmentButton)buttons.get(i);
			// Reference comparison: the id comes from the clicked button's own number field, so
			// that button keeps its press.
			if(b.number!=id){
				b.setPressed(false);
			}
		}
		if(builderPanel!=null){
			builderPanel.deselectButtons(this);
		}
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

	/**
	 * One button per custom record, as the registry holds them now.
	 */
	public void updatePanel(){
		// Read before the rebuild so the new buttons can restore the press of the active record.
		String active = FragmentRegistry.activeFragment;
		main.removeAll();
		buttons.clear();
		Vector records = FragmentRegistry.getCustomFragmentRecords();
		if(records!=null){
			for(int i=0;i<records.size();i++){
				FragmentButton button = new FragmentButton((FragmentRecord)records.get(i),this);
				// The buttons are new objects here, so equals is needed; a null active record
				// leaves every button unpressed.
				button.setPressed(button.number.equals(active));
				main.add(button);
				buttons.add(button);
			}
		}
		// With no records there is nothing to delete.
		deleteButton.setEnabled(buttons.size()>0);
		revalidate();
		repaint();
	}

	/**
	 * Deletes the chosen custom fragment; the builder then drops the tab if none remain.
	 */
	private void deleteSelected(){
		for(int i=0;i<buttons.size();i++){
			FragmentButton b = (FragmentButton)buttons.get(i);
			if(b.isSelected()){
				FragmentRegistry.deleteCustomFragment(b.number);
				if(builderPanel!=null){
					// Refreshes every panel and the tab list, so the Custom tab disappears once
					// the last record is gone.
					builderPanel.updatePanels();
				}else{
					updatePanel();
				}
				return;
			}
		}
		// Reached only when no button is selected.
		if(parent!=null){
			parent.displayErrorMessage("Choose the custom fragment to delete first.");
		}
	}
}
