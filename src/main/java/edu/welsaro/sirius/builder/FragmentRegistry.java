/*
 * Holds, in static state shared by the whole builder, the fragment records and the list of
 * fragment group panels. The static initializer loads the dictionary records through FragmentUtil,
 * appends four bond records, loads the user's custom records and builds the panels, so the record
 * Vector is filled before the panels read it. Custom records sit in a separate Vector that is set
 * to null whenever it would be empty, and every lookup checks for that null. Adding or deleting a
 * custom fragment rewrites the file through FragmentUtil, re-reads it, and adds or drops the
 * Custom panel to match.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.mbt.Structure;

import java.util.ArrayList;
import java.util.Vector;

public class FragmentRegistry {

	/**
	 * A Vector of the FragmentRecord data for each of the known fragments
	 */
	private static Vector fragments = new Vector();
	/**
	 * Null rather than empty when the user has no custom fragments; every reader of it checks for
	 * null.
	 */
	private static Vector customFragments = new Vector();

	/**
	 * Panels in display order: General, Protein, Custom when present, then any service panels.
	 */
	private static ArrayList fragmentPanels = new ArrayList();

	public static String dictionaryPath = "/edu/welsaro/sirius/io/fragments.dic";
	public static String iconPath = "/edu/welsaro/sirius/builder/icons/";

	public static boolean customFragmentsDefined = false;

	static{
		// readFragments must return a Vector here because the bond records are added to it next;
		// they follow the dictionary records, so GeneralFragmentPanel finds them at positions 40
		// to 43 only when the dictionary yields 40 records.
		fragments = FragmentUtil.readFragments();

		//add bond types...
		fragments.add(new FragmentRecord("41","Single","Single bond",null));
		fragments.add(new FragmentRecord("42","Aromatic","Aromatic bond",null));
		fragments.add(new FragmentRecord("43","Double","Double bond",null));
		fragments.add(new FragmentRecord("44","Triple","Triple bond",null));

		//get any custom fragment defs...
		customFragments = FragmentUtil.readCustomFragments();
		// An empty custom list is turned into null, so the Custom panel below is created only when
		// at least one custom record was read.
		if(customFragments!=null){
			if(customFragments.size()==0){
				customFragments=null;
			}
		}

		//NOTE: panels added in order...
		fragmentPanels.add(new GeneralFragmentPanel());
		fragmentPanels.add(new ProteinFragmentPanel());
		if(customFragments!=null){
			fragmentPanels.add(new CustomFragmentPanel());
		}


	}

	/**
	 * Number string of the fragment whose button was last pressed, set by the panels'
	 * processButtonClick and cleared to null when a custom fragment is deleted.
	 */
	public static String activeFragment;


	public static ArrayList getFragmentPanels(){
		return fragmentPanels;
	}

	public static void addServicePanel(FragmentGroupPanel panel){
		fragmentPanels.add(panel);
	}

	public static void removeServicePanel(FragmentGroupPanel panel){
		if(!fragmentPanels.contains(panel)){
			return;
		}
		fragmentPanels.remove(panel);
	}

	public static Vector getFragmentRecords(){
		return fragments;
	}

	public static Vector getCustomFragmentRecords(){
		return customFragments;
	}

	public static FragmentRecord getFragmentRecord(int index){

		// Indexes below 100 are positions in the main Vector; 100 and up are matched against
		// custom record numbers, e.g. 102 returns the custom record numbered "102", or null if
		// there is none or no custom list.
		if(index>=100){
			if(customFragments!=null){
				// custom records are found by their number (101 up), which need not be their place
				for(int i=0;i<customFragments.size();i++){
					FragmentRecord r = (FragmentRecord)customFragments.get(i);
					if(r.number.equals(Integer.toString(index))){
						return r;
					}
				}
				return null;
			}else{
				return null;
			}

		}else{
			return (FragmentRecord)fragments.get(index);
		}
	}

	/**
	 * Searches built-in records first, then custom ones, by number string and returns the first
	 * match's primary attachment atom, or null when no record has that number.
	 */
	public static String getAttachmentPoint(String id){
		for(int i=0;i<fragments.size();i++){

			FragmentRecord r = (FragmentRecord)fragments.get(i);

			if(r.number.equals(id)){
				return r.attachmentAtom;
			}

		}

		if(customFragments!=null){
			for(int i=0;i<customFragments.size();i++){
				FragmentRecord r = (FragmentRecord)customFragments.get(i);

				if(r.number.equals(id)){
					return r.attachmentAtom;
				}
			}
		}


		return null;
	}

	/**
	 * Same search order as getAttachmentPoint, but returns the record's full attachment Vector
	 * instead of its first entry.
	 */
	public static Vector getAllAttachmentPoints(String id){
		for(int i=0;i<fragments.size();i++){

			FragmentRecord r = (FragmentRecord)fragments.get(i);

			if(r.number.equals(id)){
				return r.getAttachments();
			}

		}

		if(customFragments!=null){
			for(int i=0;i<customFragments.size();i++){
				FragmentRecord r = (FragmentRecord)customFragments.get(i);
				if(r.number.equals(id)){
					return r.getAttachments();
				}
			}
		}

		return null;
	}

	/**
	 * Appends the fragment to the custom file, then re-reads the whole file so this Vector matches
	 * it, including the number FragmentUtil gave the new record.
	 */
	public static void addCustomFragment(Structure structure, String name, Vector attachments, double[] lookAt, double[] up){
		FragmentUtil.addCustomFragment(structure, name, attachments,lookAt, up);

		customFragments = FragmentUtil.readCustomFragments();
		if(customFragments!=null){
			if(customFragments.size()==0){
				customFragments=null;
			}
		}

		//first custom fragment: the panel does not exist yet; it goes after General and Protein,
		//before any service panel
		if(customFragments!=null && customFragments.size()==1){
			fragmentPanels.add(2, new CustomFragmentPanel());
		}

	}

	public static void deleteCustomFragment(String number){
		FragmentUtil.deleteCustomFragment(number);


		customFragments = FragmentUtil.readCustomFragments();
		if(customFragments!=null && customFragments.size()==0){
			customFragments=null;
		}
		// The deleted fragment may be the selected one, so the selection is cleared.
		activeFragment=null;

		// When no custom records remain, every panel's buttons are released and the panel named
		// "Custom" is removed; if several carry that name, the last one found is the one removed.
		if(customFragments==null||customFragments.size()==0){

			int index = -1;

			for(int i=0;i<fragmentPanels.size();i++){
				FragmentGroupPanel p = (FragmentGroupPanel)fragmentPanels.get(i);
				if(p.getFragmentGroupName().equals("Custom")){
					index=i;
				}
				p.deselectButtons();
			}
			if(index>-1){
				fragmentPanels.remove(index);
			}

		}
	}
}
