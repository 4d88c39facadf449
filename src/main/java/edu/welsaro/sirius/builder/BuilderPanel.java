package edu.welsaro.sirius.builder;

import edu.welsaro.sirius.util.Manager;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The builder area: one tab per fragment palette of FragmentRegistry (General, Protein, and
 * Custom while custom fragments exist).
 */
public class BuilderPanel extends JPanel {

	private Manager parent;
	private JTabbedPane tabs = new JTabbedPane();
	private ArrayList shown = new ArrayList();

	public BuilderPanel(Manager mgr){
		super(new BorderLayout());
		parent = mgr;
		add(tabs, BorderLayout.CENTER);
		updatePanels();
	}

	/**
	 * Shows the registry's current panels: a panel added or removed since the last call
	 * (the Custom panel) gains or loses its tab, and every panel is wired and refreshed.
	 */
	public void updatePanels(){
		ArrayList panels = FragmentRegistry.getFragmentPanels();
		for(int i=0;i<panels.size();i++){
			FragmentGroupPanel p = (FragmentGroupPanel)panels.get(i);
			p.setBuilderPanel(this);
			p.setParentApplication(parent);
			p.updatePanel();
		}
		if(!panels.equals(shown)){
			int selected = tabs.getSelectedIndex();
			tabs.removeAll();
			for(int i=0;i<panels.size();i++){
				FragmentGroupPanel p = (FragmentGroupPanel)panels.get(i);
				tabs.addTab(p.getFragmentGroupName(), (JPanel)p);
			}
			shown = new ArrayList(panels);
			if(selected>=0 && selected<tabs.getTabCount()){
				tabs.setSelectedIndex(selected);
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Releases the buttons of every panel but the given one.
	 */
	public void deselectButtons(FragmentGroupPanel except){
		ArrayList panels = FragmentRegistry.getFragmentPanels();
		for(int i=0;i<panels.size();i++){
			FragmentGroupPanel p = (FragmentGroupPanel)panels.get(i);
			if(p!=except){
				p.deselectButtons();
			}
		}
	}
}
