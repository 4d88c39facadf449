package edu.welsaro.sirius.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a container as label/field pairs, one pair per row: the labels
 * in a column as wide as the widest label, the fields filling the rest of the row.
 */
public class DialogLayout implements LayoutManager {

	private int hgap = 5;
	private int vgap = 5;

	public DialogLayout(){
	}

	public void addLayoutComponent(String name, Component comp){
	}

	public void removeLayoutComponent(Component comp){
	}

	private int labelWidth(Container parent){
		int w = 0;
		for(int i=0;i<parent.getComponentCount();i+=2){
			w = Math.max(w, parent.getComponent(i).getPreferredSize().width);
		}
		return w;
	}

	private int rowHeight(Container parent, int i){
		int h = parent.getComponent(i).getPreferredSize().height;
		if(i+1<parent.getComponentCount()){
			h = Math.max(h, parent.getComponent(i+1).getPreferredSize().height);
		}
		return h;
	}

	public Dimension preferredLayoutSize(Container parent){
		Insets in = parent.getInsets();
		int fieldWidth = 0;
		int height = 0;
		for(int i=0;i<parent.getComponentCount();i+=2){
			if(i+1<parent.getComponentCount()){
				fieldWidth = Math.max(fieldWidth, parent.getComponent(i+1).getPreferredSize().width);
			}
			if(i>0){
				height += vgap;
			}
			height += rowHeight(parent, i);
		}
		return new Dimension(in.left + labelWidth(parent) + hgap + fieldWidth + in.right,
				in.top + height + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent){
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent){
		Insets in = parent.getInsets();
		int lw = labelWidth(parent);
		int fx = in.left + lw + hgap;
		int fw = Math.max(0, parent.getWidth() - in.right - fx);
		int y = in.top;
		for(int i=0;i<parent.getComponentCount();i+=2){
			int h = rowHeight(parent, i);
			parent.getComponent(i).setBounds(in.left, y, lw, h);
			if(i+1<parent.getComponentCount()){
				parent.getComponent(i+1).setBounds(fx, y, fw, h);
			}
			y += h + vgap;
		}
	}
}
