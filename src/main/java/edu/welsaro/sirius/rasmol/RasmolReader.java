/*
 * Interprets RasMol-style script lines against a molecular structure shown in a StructureViewer,
 * one command per readLine call. readLine matches each line by keyword and then loads or attaches
 * a structure, changes the selection, or changes colours, ribbons, rendering styles or the view.
 * Selection text goes through select or define, which rewrite and/or/not into &, | and !.
 * parseExpression then splits it into groups, unions and intersections, down to parseUnarySet and
 * getPredefinedSet, which return Hashtables keyed by the chosen atoms or residues. The attached
 * structure, its map and styles, the trace and cartoon flags and the group table are instance
 * state, so each command depends on earlier ones such as load, attach, select, set strands and
 * cartoon on.
 */
package edu.welsaro.sirius.rasmol;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Chain;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureComponentRegistry;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.util.Algebra;
import edu.welsaro.mbt.util.Element;
import edu.welsaro.mbt.util.PeriodicTable;
import edu.welsaro.mbt.viewables.AtomColor;
import edu.welsaro.mbt.viewables.AtomColorFactory;
import edu.welsaro.mbt.viewables.ResidueColor;
import edu.welsaro.mbt.viewables.ResidueColorFactory;
import edu.welsaro.mbt.viewables.RibbonColor;
import edu.welsaro.mbt.viewables.RibbonColorFactory;
import edu.welsaro.mbt.viewables.StructureStyles;
import edu.welsaro.mbt.viewables.StylesPreferences;
import edu.welsaro.sirius.io.Entry;
import edu.welsaro.sirius.io.EntryFactory;
import edu.welsaro.sirius.io.StructureEntry;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.util.StructureMath;
import edu.welsaro.sirius.viewers.StructureViewer;

import java.awt.Color;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance works on a single attached structure at a time, while the colour table and the list
 * of predefined set names are static and shared by all instances.
 */
public class RasmolReader {

    /**
     * Maps lower-case colour names to RGB colours. getColor looks names up here with an exact,
     * case-sensitive key, so "Red" is not found while "red" is, and "gray" and "grey" give the
     * same colour.
     */
    public static HashMap colorMap =  new HashMap();				

    /**
     * Placeholder stored as the value of every Hashtable entry the parsers build. Only the keys,
     * which are Atom or Residue objects, carry meaning, so each table works as a set and set
     * operations test keys with containsKey.
     */
    private static final Object value = new Object();

    /**
     * Maps labels such as "block0" to the text found inside a pair of parentheses; parseExpression
     * fills it and later parses a stored text when a token equals its label. Entries persist
     * between calls and every call that extracts groups numbers them from 0, so a new expression
     * overwrites the labels left by an earlier one.
     */
    private final HashMap groups = new HashMap();

    /**
     * Viewer that every drawing command goes through; readLine fills it from the manager when the
     * constructor received null.
     */
    private StructureViewer viewer = null;
    /**
     * Names that parseUnarySet hands straight to getPredefinedSet instead of treating them as
     * viewer set names, elements or residues; filled once in the static block below.
     */
    private static Vector   predefinedSets;
    /**
     * The attached structure; map and styles are reassigned together with it at every point that
     * changes it, and cleared with it. Commands other than load, attach and background need it.
     */
    private Structure     structure = null;
    private StructureMap  map = null;
    private StructureStyles styles = null;

    static {
 					
		colorMap.put("black",      new Color(0, 0, 0));  
		colorMap.put("blue",       new Color(0, 0, 255));
		colorMap.put("bluetint",   new Color(175, 214, 255));
		colorMap.put("brown",      new Color(175, 117, 89));
		colorMap.put("cyan",       new Color(0, 255, 255));
		colorMap.put("gold",       new Color(255, 156, 0));
		colorMap.put("gray",       new Color(125, 125, 125));
		colorMap.put("grey",       new Color(125, 125, 125));
		colorMap.put("green",      new Color(0, 255, 0));
		colorMap.put("greenblue",  new Color(46, 139, 87));
		colorMap.put("greentint",  new Color(152, 255, 179));
		colorMap.put("hotpink",    new Color(255, 0, 101));
		colorMap.put("magenta",    new Color(255, 0, 255));
		colorMap.put("orange",     new Color(255, 165, 0));
		colorMap.put("pink",       new Color(255, 101, 117));
		colorMap.put("pinktint",   new Color(255, 171, 187));
		colorMap.put("purple",     new Color(160, 32, 240));
		colorMap.put("red",        new Color(255, 0, 0));
		colorMap. put("redorange", new Color(255, 69, 0));
		colorMap.put("seagreen",   new Color(0, 250, 109));
		colorMap.put("skyblue",    new Color(58, 144, 255));
		colorMap.put("violet",     new Color(238, 130, 238));
		colorMap.put("white",      new Color(255, 255, 255));
		colorMap.put("yellow",     new Color(255, 255, 0));
		colorMap.put("yellowtint", new Color(246, 246, 117));
		
		
		//fill in list with names of predefined sets
		
		predefinedSets = new Vector();
		// A name in this list goes to getPredefinedSet before any other reading of the word, so a
		// viewer set or element with the same name cannot be reached through it.
		predefinedSets.add("at");
		predefinedSets.add("acidic");
		predefinedSets.add("acyclic");
		predefinedSets.add("aliphatic");
		predefinedSets.add("alpha");
		predefinedSets.add("amino");
		predefinedSets.add("aromatic");
		predefinedSets.add("backbone");
		predefinedSets.add("basic");
		predefinedSets.add("bonded");
		predefinedSets.add("buried");
		predefinedSets.add("cg");
		predefinedSets.add("charged");
		predefinedSets.add("cyclic");
		predefinedSets.add("cystine");
		predefinedSets.add("helix");
		predefinedSets.add("hetero");
		predefinedSets.add("hydrogen");
		predefinedSets.add("hydrophobic");
		predefinedSets.add("ions");
		predefinedSets.add("large");
		predefinedSets.add("ligand");
		predefinedSets.add("medium");
		predefinedSets.add("neutral");
		predefinedSets.add("nucleic");
		predefinedSets.add("polar");
		predefinedSets.add("protein");
		predefinedSets.add("purine");
		predefinedSets.add("pyrimidine");
		predefinedSets.add("selected");
		predefinedSets.add("sheet");
		predefinedSets.add("sidechain");
		predefinedSets.add("small");
		predefinedSets.add("solvent");
		predefinedSets.add("surface");
		predefinedSets.add("turn");
		predefinedSets.add("water");
    }

    /**
     * Keeps the viewer; a null viewer is replaced from the manager on the first readLine call.
     */
    public RasmolReader(StructureViewer v) {
	viewer = v;
    }
    
    /**
     * Attaches the reader to s and caches its map and styles; s must not be null, since its map is
     * read at once.
     */
    public void setStructure(Structure s) {
	structure = s;
	map = structure.getStructureMap();
	styles = map.getStructureStyles();
    }

    
    /**
     * Runs one script line and returns a message for the user, or null when the command ran, was
     * not recognised, or a move or rotate failed. path is the location of the script the line came
     * from and is only used to resolve relative file names for load; rasmol turns on the RasMol
     * axis conventions used by load, move, translate and rotate.
     */
    public final String readLine(Manager manager, String line, String path, boolean rasmol) {

	// Falls back to the manager's viewer so that a reader built without one still works.
	if (viewer == null) viewer = manager.getStructureViewer();

	//if no structure is established for this interpreter, abort
	if (!line.startsWith("load") && (line.indexOf("background") < 0)  && 
	    (line.indexOf("attach" ) < 0) &&	    structure == null) {

	    // With no structure attached: nothing loaded gives an error, exactly one loaded structure
	    // is attached automatically, and several loaded structures require an explicit attach
	    // command first.
	    Vector structures = viewer.getLoadedStructures();
	    if (structures.size() == 0) return "Nothing is loaded. Either open a file interactively or run a load command.";
	    else if (structures.size() == 1 || structure != null) {
		try {
		    // With a single loaded structure, index 0 is that structure.
		    structure = (Structure)structures.get(0);
		    map = structure.getStructureMap();
		    styles = map.getStructureStyles();
		} catch (Exception exx) {
		    return "Unable to attach to loaded structure";
		}
	    }
	    else 
		return "Use the attach command to connect the interpreter to one of the loaded structures.";

	}

	//if load command is being issued
	if (line.startsWith("load")) {
	    
	    //extract file name
	    String []args = new String[3];
	    // "load x.pdb" gives two tokens and "load pdb x.pdb" gives three. The array holds at most
	    // three, and a line with more is refused.
	    StringTokenizer tok = new StringTokenizer(line, " ", false);
	    // count ends as the number of tokens read, at most 3, and decides below whether a format
	    // token was given.
	    int count = 0;
	    while (tok.hasMoreTokens() && count < 3)
	        args[count++] = tok.nextToken();
	    // A fourth token means a file name containing spaces or an extra argument, and the line is
	    // refused before any file access.
	    if (tok.hasMoreTokens()) return line + ": too many arguments. Use load [format] file, with no spaces in the file name.";

	    // With no format token the file name is the second token, so it is copied into args[2];
	    // "load x.pdb" gives args = {"load", "x.pdb", "x.pdb"}.
	    if (count < 3) args[2] = args[1];
	    
	    //if file name is relative, prepend working directory
	    if (args[2].indexOf("/") < 0 && args[2].indexOf("\\") < 0 ) {
	        
	        // A name with neither / nor \ is resolved against the folder of the script in path, or
	        // against StylesPreferences.workingDirectory when path is null. For a script at
	        // /data/run.spt with separator /, "load x.pdb" opens /data/x.pdb.
	        String dir = null;
	        if (path == null)
	            dir = StylesPreferences.workingDirectory;
	        else {
	            int in = path.lastIndexOf(java.io.File.separator);
	            dir =  path.substring(0, in);
	        }
	        
	        args[2] = dir + java.io.File.separator + args[2];
	    }
	    
	    File f = new File(args[2]);
	    // The existence check comes first so a missing file gets its own message instead of a
	    // loader failure.
	    if (!f.exists()) return line + ": file does not exist. Use full path to structure file whenever possible.";
	    
	    Entry entry = null;
	    try {
		// A NumberFormatException from the loader is reported as a format error, and a null entry
		// as a general load failure; both return before the manager is touched.
		entry = EntryFactory.load(f, -1);
	    } catch (NumberFormatException e) {
		return line + ": incorrect file format";
	    }

	    if (entry == null) return line + ": unable to load file";

	    //add entry to the manager as a new structure
	    manager.addEntry(entry, true); 
		    
	    //set new structure as the one the interpreter is attached to
	    if (entry.TYPE == 0) {
		// Only an entry whose TYPE is 0 is cast to StructureEntry and becomes the attached
		// structure; any other entry is still added to the manager but leaves the current
		// attachment unchanged.
		structure = ((StructureEntry)entry).getStructure();
		map = structure.getStructureMap();
		styles = map.getStructureStyles();
		if (rasmol) {
		    // In RasMol mode the view of the new structure is turned by 180 about axis 0 around
		    // its centre, the same rotate call processRotation makes when only one structure is
		    // loaded.
		    viewer.getGeometryViewer().rotate(map.getCenter(), 0, 180);
		}
	    }


	}
	else if (line.startsWith("attach")) {
	    // The name is the rest of the line after "attach", compared with each loaded structure's
	    // viewer name ignoring case; the first match wins and ends the search.
	    String name = line.substring(line.indexOf("attach")+6).trim();
	    Vector structures = viewer.getLoadedStructures();
	    for (int i = 0; i < structures.size(); i++) {
		
		Structure s = (Structure) structures.get(i);
		String n = viewer.getStructureName(s);
		if (n.toUpperCase().equals(name.toUpperCase())) {
		    structure = s;
		    map = s.getStructureMap();
		    styles = map.getStructureStyles();
		    break;
		}
	    }

	    // An unmatched name leaves any earlier attachment in place, so this message only appears
	    // when nothing was attached before.
	    if (structure == null) return "Structure not found";
	}
	else if (line.startsWith("set strands")) {
	    // The value is the text after the 11 characters of "set strands"; only exactly "1" sets
	    // trace, and any other value, such as "4", clears it. The flag is read by the strands
	    // command.
	    String num = line.substring(11).trim();
	    if (num.equals("1")) trace = true;
	    else trace = false;
	    
	}
	else if (line.startsWith("cartoon on")) {
	    // Only raises the flag and draws nothing; trace and processRibbon read it and clear it
	    // after using it. This branch must stay before the plain cartoon branch, which would
	    // otherwise receive "on" as its flag.
	    cartoon = true;
	    
	}
	//draw strands on chains that have selected residues or selected backbone atoms
	else if (line.startsWith("strands")) {
	    // A chain qualifies when one of its amino or nucleic acid residues is selected as a whole,
	    // or contains a selected backbone atom; residues of other classifications are ignored. A
	    // wholly selected residue ends the scan of that chain.
	    for (int i = 0; i < map.getChainCount(); i++) {
		Chain c = map.getChain(i);
		boolean selected  = false;
		for (int j = 0; j < c.getResidueCount(); j++){
		    Residue r = c.getResidue(j);
		    if (r.getClassification().equals("Amino Acid") || r.getClassification().equals("Nucleic Acid")) {

			if (styles.isSelected(r)) {
			    selected = true;
			    break;
			} else { //otherwise look at the reidue's atoms
			    for (int k = 0; k < r.getAtomCount(); k++) {
				Atom a = r.getAtom(k);
				if (styles.isSelected(a) && a.backbone) {
				    selected = true;
				    break;
				}
			    }
			}
		    }
		}
		
		//if any residue in this chain is selected create a cartoon
		//representation
		if (selected) {
		    // createRibbonInSelection takes no chain argument, so it is called once per qualifying
		    // chain with the same arguments. smoothRibbon is a static preference set just before
		    // the call and put back to false after it, so the smooth setting applies only to this
		    // call.
		    if (trace) {
                StylesPreferences.smoothRibbon = false;
		        viewer.createRibbonInSelection(3, 2.0f, 0.4f, true);
            } else {
                StylesPreferences.smoothRibbon = true;
                viewer.createRibbonInSelection(1, 2.0f, 1.0f, true);
                StylesPreferences.smoothRibbon = false;
            }
		}
	    }

	    // One redraw after all chains are handled rather than one per chain.
	    viewer.getGeometryViewer().updateView();
	}
	else if (line.startsWith("trace")) {
	    // Uses the same chain test as strands. With the cartoon flag raised a smooth ribbon is
	    // drawn and the flag is cleared; otherwise the ribbon uses the same arguments as the
	    // unsmoothed branch of processRibbon.
	    for (int i = 0; i < map.getChainCount(); i++) {
		Chain c = map.getChain(i);
		boolean selected  = false;
		for (int j = 0; j < c.getResidueCount(); j++){
		    Residue r = c.getResidue(j);
		    if (r.getClassification().equals("Amino Acid") || r.getClassification().equals("Nucleic Acid")) {

			if (styles.isSelected(r)) {
			    selected = true;
			    break;
			} else { //otherwise look at the reidue's atoms
			    for (int k = 0; k < r.getAtomCount(); k++) {
				Atom a = r.getAtom(k);
				if (a.backbone && styles.isSelected(a)) {
				    selected = true;
				    break;
				}
			    }
			}
		    }
		}
		
		//if any residue in this chain is selected create a cartoon
		//representation
		if (selected) {
		    if (cartoon) {
                StylesPreferences.smoothRibbon = true;
		        viewer.createRibbonInSelection(1, 2.0f, 0.8f, true);
                StylesPreferences.smoothRibbon = false;
                cartoon = false;
            } else {
                StylesPreferences.smoothRibbon = false;
                viewer.createRibbonInSelection(3, 2.0f, 0.8f, true);
            }
		}
	    }

	    viewer.getGeometryViewer().updateView();	    
	}
	else if (line.startsWith("ribbons")) {
	    // ribbons is tested before ribbon because every ribbons line also starts with ribbon, and
	    // skipping only six characters would leave "s" in front of the flag.
	    String flag = line.substring(line.indexOf("ribbons")+7).trim();
	    processRibbon(flag);
	}
	else if (line.startsWith("ribbon")) {
	    String flag = line.substring(line.indexOf("ribbon")+6).trim();
	    processRibbon(flag);
	}
	else if (line.startsWith("cartoon")) {
	    // Any cartoon flag other than "on", including "off", is handled by processRibbon like the
	    // ribbon command.
	    String flag = line.substring(line.indexOf("cartoon")+7).trim();
	    processRibbon(flag);
	}
	else if (line.startsWith("translate")) {
	    try {
		// Missing axis or value tokens make processMove throw; the exception is caught and the
		// line returns null with no message.
		String flag = line.substring(line.indexOf("translate")+9).trim();
		return processMove(flag, rasmol);
	    } catch (Exception e) {
		return null;
	    }
	}
	else if (line.startsWith("move")) {
	    try {
		// move is handled the same way as translate, with the text after its keyword passed to
		// processMove.
		String flag = line.substring(line.indexOf("move")+4).trim();
		return processMove(flag, rasmol);
	    } catch (Exception ex) {
		return null;
	    }
	}
	else if (line.startsWith("rotate")) {
	    try {
		// Failures are printed to the error stream and the line returns null.
		String flag = line.substring(line.indexOf("rotate")+6).trim();
		return processRotation(flag, rasmol);
	    } catch (Exception e) {
		e.printStackTrace();
		return null;
	    }
	}
	else if (line.indexOf("background") > -1) {
	    // From here on the branches find their keyword anywhere in the line, so when a line names
	    // several keywords the first branch tested takes it; keep that order in mind when adding
	    // commands. Everything after "background" is the colour text.
	    int index = line.indexOf("background");
	    String color = line.substring(index+10).trim();
	    Color c = getColor(color);
	    if (c == null) 
		return line + ": Incorrect color syntax";
	    // Converts the 0 to 255 channels into the 0 to 1 floats the geometry viewer takes; orange
	    // (255,165,0) gives about 1.0, 0.647 and 0.0.
	    float []rgb = new float[3];
	    rgb[0] = c.getRed()/255.0f;
	    rgb[1] = c.getGreen()/255.0f;
	    rgb[2] = c.getBlue()/255.0f;
	    viewer.getGeometryViewer().setBackgroundColor(rgb);
	    viewer.getGeometryViewer().updateView();
	}
	else if (line.indexOf("wireframe") > -1) {
	    String flag = line.substring(line.indexOf("wireframe")+9).trim();
	    // With selection flag 0 the whole structure is shown or hidden; any other flag limits the
	    // change to the selection, where off passes 2 and on or an empty argument passes 0 to
	    // setVisibilityInSelection.
	    if (styles.getSelectionFlag() == 0) {
		if (flag.startsWith("off")) styles.hideAll(false);
		else if (flag.startsWith("on")) styles.showAll(false);
	    }
	    else {
		if (flag.startsWith("off")) viewer.setVisibilityInSelection(2);
		else if (flag.startsWith("on")) viewer.setVisibilityInSelection(0);
		else if (flag.length() == 0) 
		    viewer.setVisibilityInSelection(0);
		else {
		    // The number is read from the line after its first nine characters, which is the
		    // argument when the line begins with wireframe. A size from 80 to 199 gets style 2
		    // through the second test, and a size of 200 or more gets style 3 through its else.
		    int size =  Integer.parseInt( line.substring(9).trim());
		    Enumeration selectedAtoms = styles.getSelection().keys();
		    if (size < 80)
			styles.setRenderingStyle(selectedAtoms, (short)1, (short)0, false, true);
		    if ((size >= 80) && (size < 200))  
			styles.setRenderingStyle(selectedAtoms, (short)2, (short)0,  false, true);
		    else 
			styles.setRenderingStyle(selectedAtoms, (short)3,(short)0,  false, true);
		}
	    } 
	    // The redraw runs for every wireframe form, including the whole-structure case.
	    viewer.getGeometryViewer().updateView();
	}
	else if (line.indexOf("render") > -1) {
				String flag = line.substring(line.indexOf("render")+6).trim();				
				
				if (styles.getSelectionFlag() != 0) {				    
				    Enumeration selectedAtoms = styles.getSelection().keys();
										
				    if (flag.startsWith("lines")) {					
						String quality = flag.substring(flag.indexOf("lines") + 5).trim();						
						if (quality.startsWith("best")) {																		
							styles.setRenderingStyle(selectedAtoms, (short)0, (short)1, true, true);							
						} else {
							styles.setRenderingStyle(selectedAtoms, (short)0, (short)0, true, true);							
						}
					} else if (flag.startsWith("stick")) {
						String quality = flag.substring(flag.indexOf("stick") + 5).trim();						
						if (quality.startsWith("best")) {										
							styles.setRenderingStyle(selectedAtoms,(short)1, (short)1, true, true);							
						} else {
							styles.setRenderingStyle(selectedAtoms,(short)1, (short)0, true, true);
						}
					} else if (flag.startsWith("ballstick")) {
						String quality = flag.substring(flag.indexOf("ballstick") + 9).trim();						
						if (quality.startsWith("best")) {
							styles.setRenderingStyle(selectedAtoms,(short)2, (short)1, true, true);							
						} else {
							styles.setRenderingStyle(selectedAtoms,(short)2, (short)0, true, true);
						}
					} else if (flag.startsWith("spacefill")) {
						String quality = flag.substring(flag.indexOf("spacefill") + 9).trim();
						if (quality.startsWith("best")) {
							styles.setRenderingStyle(selectedAtoms,(short)3, (short)1, true, true);
						} else {
							styles.setRenderingStyle(selectedAtoms,(short)3, (short)0, true, true);
						}
					} 
				}
			
			viewer.getGeometryViewer().updateView();
		}

	else if (line.indexOf("spacefill") > -1) {
	    // "spacefill 150" reads 150, fails the first test and passes the second, giving style 2
	    // with second argument 1; "spacefill 250" falls through to style 3. A non-numeric argument
	    // such as "on" returns an error before anything changes.
	    int size = 0;
	    try {
		size =  Integer.parseInt( line.substring(9).trim());
	    } catch (NumberFormatException e) {
		return line + ": Incorrect size syntax";
	    }
	    Enumeration selectedAtoms = styles.getSelection().keys();
	    if (size < 80)
		styles.setRenderingStyle(selectedAtoms, (short)1,(short)1, false, true);
	    if ((size >= 80) && (size < 200))  
		styles.setRenderingStyle(selectedAtoms, (short)2,(short)1, false, true);
	    else 
		styles.setRenderingStyle(selectedAtoms, (short)3,(short)1, false, true);
	    viewer.getGeometryViewer().updateView();
	}
	else if (line.indexOf("define") > -1) {
	    // The set name is the first word after define and the rest is the expression: "define core
	    // protein and not backbone" gives name "core" and expression "protein and not backbone".
	    String content = line.substring(line.indexOf("define")+6).trim();
	    int index = content.indexOf(" ");
	    String name = content.substring(0, index).trim();
	    String expression = content.substring(index+1);
	    //--- change python style to java style operators -----
	    
	    //and
	    Pattern pattern = Pattern.compile(" and ");
	    Matcher matcher = pattern.matcher(expression);
	    String temp = matcher.replaceAll(" & ");
	    
	    //not
	    pattern = Pattern.compile(" not ");
	    matcher = pattern.matcher(temp);
	    String temp2 = matcher.replaceAll(" ! ");
	    
	    //or
	    pattern = Pattern.compile(" or ");
	    matcher = pattern.matcher(temp2);
	    String next = matcher.replaceAll(" | ").trim();
	    
	    //parse python expression
	    Hashtable finalSet = parseExpression(next);
	    
	    //select output
    	    Vector list = new Vector();
	    // Residue keys are listed first. Atom keys are cast in a second pass and skipped when
	    // their residue or the atom itself is already listed, so a residue never appears both
	    // whole and through its atoms. Each loop casts every key and ignores those of the other
	    // type.
	    Enumeration selectedAtoms = finalSet.keys();
	    while (selectedAtoms.hasMoreElements()) { 
		try {
		    Residue r = (Residue)selectedAtoms.nextElement();
		    if (!list.contains(r)) list.add(r);
		} catch (Exception ex) { }	
	    }

	    selectedAtoms = finalSet.keys();
	    while (selectedAtoms.hasMoreElements()) { 
		try {
		    Atom a = (Atom)selectedAtoms.nextElement();
		    if (list.contains(a.structure.getStructureMap().getResidue(a)) || list.contains(a)) continue;
		    list.add(a);
		} catch (ClassCastException ex) { }	
	    }
	    
	    // The viewer stores the mixed list of residues and atoms under the given name, where
	    // parseUnarySet can later find it by that name.
	    viewer.createSet(name, list);

	}
	else if (line.indexOf("color") > -1) {
	    // Named and bracketed [r,g,b] colours come from getColor; any other text is looked up as a
	    // colour scheme by its upper-case name, and an unknown name returns an error.
	    String c = line.substring(line.indexOf("color")+5).trim();
	    Color color = getColor(c);
	    if (color == null) {
		//special color scheme
		ColorScheme scheme  =ColorManager.getColorScheme(c.toUpperCase());
		if (scheme == null) return line + ": unable to read";
		
		//use color scheme
		for (int i = 0; i < map.getResidueCount(); i++) {
		    Residue r = map.getResidue(i);
		    ResidueColor rc = null;
		    if (styles.isSelected(r)) { //color selection
			if (scheme.getName().equals("AMINO")) {
			    rc = ResidueColorFactory.getResidueColor(scheme.getColor(r.getCompoundCode()));
			    styles.setResidueColor(r, rc, true, true);
			    if (StylesPreferences.commonRibbonColoring) 
				styles.setRibbonColor(r, rc, false, true);
			} else if (scheme.getName().equals("STRUCTURE")) {
			    rc = ResidueColorFactory.getResidueColor(scheme.getColor(r.getConformationType()));
			    styles.setResidueColor(r, rc, true, true);
			    if (StylesPreferences.commonRibbonColoring) 
				styles.setRibbonColor(r, rc, false, true);
			} else if (scheme.getName().equals("CPK")) {
			    for (int j = 0; j < r.getAtomCount(); j++) {
				Atom a = r.getAtom(j);
				AtomColor ac = AtomColorFactory.getAtomColor(scheme.getColor(a.getElement()));
				styles.setAtomColor(a, ac, true, true);
			    }
			}
		    }
		    else {
			// For a residue not selected as a whole only its selected atoms are recoloured.
			// backbone turns false at the first unselected backbone atom of an amino or nucleic
			// acid residue, so such a residue's ribbon is recoloured only when all its backbone
			// atoms are selected.
			boolean backbone = true;
			for (int j = 0; j < r.getAtomCount(); j++) {
			    Atom a = r.getAtom(j);
			    if (styles.isSelected(a)) { //color atom
				AtomColor ac = null;				
				if (scheme.getName().equals("CPK")) 
				    ac = AtomColorFactory.getAtomColor(scheme.getColor(a.getElement()));				
				else if (scheme.getName().equals("AMINO")) 
				    ac = AtomColorFactory.getAtomColor(scheme.getColor(r.getCompoundCode()));
				else if (scheme.getName().equals("STRUCTURE")) {
				    ac = AtomColorFactory.getAtomColor(scheme.getColor(r.getConformationType()));
				}
				styles.setAtomColor(a, ac, true, true);
			    }
			    else if (backbone) backbone = !((r.getClassification().equals("Amino Acid") || r.getClassification().equals("Nucleic Acid")) && a.backbone);
			    
			}
			if (backbone) { //color ribbon				
			    rc = null;
			    if (scheme.getName().equals("AMINO")) {
				rc = ResidueColorFactory.getResidueColor(scheme.getColor(r.getCompoundCode()));
				if (StylesPreferences.commonRibbonColoring) 
				    styles.setRibbonColor(r, rc, false, true);
			    } else if (scheme.getName().equals("STRUCTURE")) {
				rc = ResidueColorFactory.getResidueColor(scheme.getColor(r.getConformationType()));
				if (StylesPreferences.commonRibbonColoring) 
				    styles.setRibbonColor(r, rc, false, true);
			    }				
			    styles.setRibbonColor(r, rc, false, true);
			}
		    }
		}
		// The scheme path redraws and returns here, so the plain-colour code below runs only for a
		// named or bracketed colour.
		viewer.getGeometryViewer().updateView();
		return null;

	    }
	    // The plain colour is wrapped once as atom, residue and ribbon colour objects and the same
	    // objects are reused for every residue below.
	    AtomColor atomColor = AtomColorFactory.getAtomColor(color);
	    ResidueColor residueColor = ResidueColorFactory.getResidueColor(color);
	    RibbonColor ribbonColor =RibbonColorFactory.getRibbonColor(color);

	    // With selection flag 2 the selection is cleared and the colour is applied to the whole
	    // structure. Otherwise whole residues get residue and ribbon colour, and partly selected
	    // ones get atom colour plus ribbon colour under the same backbone rule as the scheme case.
	    if (styles.getSelectionFlag() == 2) {

                styles.selectNone(false, false);
		styles.setStructureColor(residueColor, atomColor);
            } else {
		for (int i = 0; i < map.getResidueCount(); i++) { //add ribbon coloring						
		    Residue r = map.getResidue(i);		    
		    if (styles.isSelected(r)) { //color selection
			styles.setResidueColor(r, residueColor, true, true);
			styles.setRibbonColor(r, ribbonColor, false, true);		
		    }
		    else {
			boolean backbone = true;
			for (int j = 0; j < r.getAtomCount(); j++) {
			    Atom a = r.getAtom(j);
			    if (styles.isSelected(a)) { //color atom
				styles.setAtomColor(a, atomColor, true, true);
			    }
			    else if (backbone) backbone = !((r.getClassification().equals("Amino Acid") || r.getClassification().equals("Nucleic Acid")) && a.backbone);
				    
			}
			if (backbone) //color ribbon
			    styles.setRibbonColor(r, ribbonColor, false, true);
		    }
		}
			}
	
	    
	    viewer.getGeometryViewer().updateView();
	}
    	else if (line.startsWith("zap")) {
	    // zap and close both clear the manager's entries with the same call and the same argument.
	    manager.clearEntries( false);
	}
    	else if (line.startsWith("close")) {
	    manager.clearEntries( false);
	}
	else if (line.startsWith("reset")) {
	    // Restores the coordinates saved by processMove or processRotation for each loaded
	    // structure, undoing moves applied to atoms, and then resets the camera.
	    for (int i = 0; i < viewer.getLoadedStructures().size(); i++) {
		Structure s = (Structure) viewer.getLoadedStructures().get(i);
		viewer.restoreInitialCoordinates(s);
	    }
	    viewer.resetView();
	    
	}
	else if (line.startsWith("addselect")) {
	    // addselect adds to the current selection and select clears it first. Both pass the rest
	    // of the line including its leading space, so "select not water" hands " not water" to
	    // select, where the " not " rewrite still matches and yields "! water".
	    return select(line.substring(9), false);
	}
	else if (line.startsWith("select")) {
	    return select(line.substring(6), true);
	}
	
	return null;
    }

    /**
     * Text containing "[" is read as comma-separated red, green and blue between the brackets,
     * "[255,128,0]" giving Color(255,128,0); any other text is looked up in colorMap, and null
     * means the name is unknown. A non-numeric part throws NumberFormatException and more than
     * three parts throw ArrayIndexOutOfBoundsException.
     */
    private Color getColor(String c) {
	Color color = null;
	if (c.indexOf("[") > -1) {
	    int start = c.indexOf("[")+1;
	    int end = c.indexOf("]");
	    String value = c.substring(start, end);
	    StringTokenizer tok = new StringTokenizer(value, ",", false);
	    int [] comps = new int[3];
	    int i = 0;
	    while (tok.hasMoreElements()) {
		comps[i++] = Integer.parseInt(tok.nextToken().trim());
	    }
	    color =  new Color(comps[0], comps[1], comps[2]);
	}
	else color = (Color)colorMap.get(c);
	
	return color;
    }

    

    /**
     * Applies a selection expression: off clears the selection, all selects everything, and any
     * other text is rewritten and parsed into a set whose members are selected. clear decides
     * whether the old selection is dropped first. Every path returns null.
     */
    private String select(String expression, boolean clear) {

	//deselect all chains if off is issued
	
	if (expression.trim().startsWith("off")) {
	    styles.selectNone(true, true); //deselect all residues/atoms
	    viewer.getGeometryViewer().updateView();

	    
	    return null;
	}
	else if (expression.trim().startsWith("all")) {
	    styles.selectAll();
	    viewer.getGeometryViewer().updateView();
	    return null;
	}
	
	//select. need to parse python expression
	if (clear)
	    styles.selectNone(true, true);

	//--- change python style to java style operators -----
	
	//and
	Pattern pattern = Pattern.compile(" and ");
	Matcher matcher = pattern.matcher(expression);
	String temp = matcher.replaceAll(" & ");
	
	//not
	pattern = Pattern.compile(" not ");
	matcher = pattern.matcher(temp);
	String temp2 = matcher.replaceAll(" ! ");
	
	//or
	pattern = Pattern.compile(" or ");
	matcher = pattern.matcher(temp2);
	String next = matcher.replaceAll(" | ").trim();
	
	//parse python expression
	Hashtable finalSet = parseExpression(next);
	
	//select output
	Enumeration keys = finalSet.keys();
	Vector chains = new Vector();
	
	Vector residues = new Vector();
	while (keys.hasMoreElements()) { 
	    try {
		Residue r = (Residue)keys.nextElement();
		System.out.println("THIS SHOULD NEVER BE EXECUTED: selecting residue = "  + r.getCompoundCode());
		styles.setSelected(r, true, true, false);
		residues.add(r);
	    } catch (ClassCastException ex) {	
	    }
	}

	// Atoms whose residue was already selected as a whole are skipped; every other atom is
	// selected and its chain is recorded once.
	keys = finalSet.keys();
	while (keys.hasMoreElements()) { 
	    try {
		Atom a = (Atom)keys.nextElement();

		if (residues.contains(a.residue)) continue;

		styles.setSelected(a, true, true, false);
		Chain c = map.getChain(a);
		if (!chains.contains(c)) chains.add(c);
	    } catch (ClassCastException ex) {
		
	    }
	    
	}
	
	
	
	// Each touched chain is updated once after all atoms are set, rather than once per atom.
	for (int i = 0; i < chains.size(); i++) {
	    Chain c = (Chain)chains.get(i);
	    styles.updateChain(c, true);
	}
			
	viewer.getGeometryViewer().updateView();

	
	return null;

    }


    /**
     * A grammar for python selection expressions is given by the production rules
     *
     * expr -> expr A expr 
     *       | expr B expr 
     *       | C 
     *       | key 
     *       | (expr)
     * 
     * A = " & ";
     * B = " | ";
     * C -> ! key 
     *
     */
    private Hashtable parseExpression(String next) {
	

	//hashtable of atoms that are selected as output of the parse of this
	//expression
	Hashtable out = new Hashtable();

	//unpack expression inside() recursively
	int count = 0;
	// Each pass replaces the innermost group, from the first ")" back to the "(" before it,
	// parentheses included, with a label. For example, "(a | b) & c" stores block0 = "a | b" and
	// continues with "block0 & c", and "((a | b) & c)" then stores block1 = "block0 & c".
	while (true) {

	    if (next.indexOf("(") < 0) break; //no (...) found

	    // Looking back from the first ")" finds the "(" that opens the innermost group, so nested
	    // groups are replaced from the inside out.
	    int start = next.lastIndexOf("(", next.indexOf(")"));
	    int end = next.indexOf(")");

	    String	exp = next.substring(start+1, end); //get expression inside parenthesis			
	    String label = "block" + new Integer(count).toString(); //get label

	    groups.put(label, exp); //store group in the hash map
	    //substitute "(exp)" in expression with label in hash map
	    Pattern pattern = Pattern.compile(Pattern.quote("(" + exp + ")"));
	    // The text is quoted so that "|", "!" and "&" are matched literally. Every copy of the
	    // same parenthesised text in the expression becomes the label.
	    Matcher matcher = pattern.matcher(next);
	    next = matcher.replaceAll(label);
	    count++;
	    
	    // At most ten groups are extracted per call. Any parentheses left after that stay in the
	    // text.
	    if (count == 10) break;
	}
	// After extraction the text holds only labels, plain sets and operators, unless the ten-group
	// limit was reached.
	next = next.trim(); //update final expression



	//parse expressions cases
	if (next.indexOf("|") > -1) { //get union of expressions
	    // Union is tested before intersection, so | binds more loosely than &: "a & b | c" splits
	    // into "a & b " and " c", each parsed on its own and merged, with surrounding spaces
	    // trimmed by the recursive call.
	    StringTokenizer tok = new StringTokenizer(next, "|", false);
	    while (tok.hasMoreTokens()) {
		String token = tok.nextToken();
		// The first part's result is taken as it is and later results are added into it, so
		// overlapping keys appear once.
		if (out.size() == 0)
		    out = parseExpression(token);
		else
		    out.putAll(parseExpression(token));
	    }
		

	}	    
	//get intersection of two or more expressions
	else if (next.indexOf("&") > -1) {

	    // The first operand sets the running set; a later operand starting with ! removes its
	    // members, and any other operand keeps only the keys both share. For "protein & !
	    // backbone" the protein atoms lose their backbone atoms.
	    StringTokenizer tok = new StringTokenizer(next, "&", false);
	    Hashtable hash = new Hashtable();
	    int counter = 0;
	    while (tok.hasMoreTokens()) {
		String token = tok.nextToken().trim();
		counter++;
		if (hash.size() == 0) { //first token can't have form "!..."
		    // Once the running set is empty after the first operand, the whole intersection is
		    // empty and the method returns at once.
		    if (counter > 1) {
			out.clear();
			return out;
		    }
		    hash = parseExpression(token);
		}
		else if (token.startsWith("!")) { //negated
		    
		    Hashtable s = parseExpression(token.substring(1).trim());
		    Enumeration keys = hash.keys();
		    while (keys.hasMoreElements()) {		    
			try {
			    Object v = keys.nextElement();
			    if (s.containsKey(v))
				hash.remove(v);
			} catch (Exception ex) { ex.printStackTrace(); }
		    }
		}
		else {
		    Hashtable s = parseExpression(token);
		    Hashtable output = new Hashtable();
		    Enumeration keys = hash.keys();
		    while (keys.hasMoreElements()) {		    
			try {
			    Object v = keys.nextElement();
			    if (s.containsKey(v))
				output.put(v, value);
			} catch (Exception ex) {}
		    }
		    hash = output;
		}
	    }

	    out = hash;

	}
	else if (groups.containsKey(next)) { //get groups recursively
	    // A bare label stands for its stored group text, which is parsed in its place.
	    String expr = (String)groups.get(next);
	    out = parseExpression(expr);
	}
	else if (next.startsWith("!")) { //negate expression = NOT Xi  = (Yi)
	    // Negation parses the operand, a label or a simple set, and builds its complement from the
	    // attached structure. A residue key in the operand drops that residue entirely; otherwise
	    // each of its atoms not in the operand is kept. The result holds atoms only.
	    String exp = next.substring(1).trim();
	    {

		out = groups.containsKey(exp) ? parseExpression(exp) : parseUnarySet(exp);
		Hashtable output = new Hashtable();
		
		for (int i = 0; i < map.getResidueCount(); i++) {
		    Residue r = map.getResidue(i);
		    if (out.containsKey(r)) continue; //skip r if it was selected
		    //add atoms in r to output hashset
		    boolean selected = true; 
		    for (int j = 0; j < r.getAtomCount(); j++) {
			Atom a = r.getAtom(j);
			if (out.containsKey(a)) selected = false;
			else output.put(a, value);
		    }
		}

		out = output;
	    }
	}
	else //just the selection of atoms/residues, parse to find out true selection
	    out = parseUnarySet(next);


	return out;
    }
    

    /**
     * Process a 'constant' selection (or at least one that does not include references
     * to other sets with | & !. Possible options include:
     * - two or more of the sets recognized by this method, separated by comma (union)
     * - residue number range, e.g., 1-12
     * - residue number and chain id suffix, e.g., *A
     * - a named atom set of the viewer
     * - element name or symbol
     * - residue number followed by chain id, optionally with atom name, e.g., 3A.CA
     * - residue name followed by residue number, optionally with atom name, e.g., GLY3.CA
     * - residue number
     * - residue compound code
     * - predefined sets (protein, nucleic, hetero, ligand, ...)
     *
     */
    
    private Hashtable parseUnarySet(String set) {
	
	//remove any parenthesis if found

	Pattern pattern = Pattern.compile("\\(");
	Matcher matcher = pattern.matcher(set);
	matcher.replaceAll("");
	pattern = Pattern.compile("\\)");
	matcher = pattern.matcher(set);
	set = matcher.replaceAll("");
	// Removing spaces lets "1 - 12" be read as the range "1-12" and "GLY 3" as "GLY3".
	pattern = Pattern.compile(" ");
	matcher = pattern.matcher(set);
	set = matcher.replaceAll("");


	Hashtable out = new Hashtable();

	
	// A comma list is a union of its parts: "1-5,HOH" merges residues 1 to 5 with every HOH
	// residue.
	if (set.indexOf(",") > -1) { //multiple sets, return union
	    StringTokenizer tok = new StringTokenizer(set, ",", false);
	    while (tok.hasMoreTokens()) {
		String token =tok.nextToken();
		out.putAll(parseUnarySet(token));
	    }
	}
	else if (set.indexOf("-") > -1) { //residue range
	    // Both ends are inclusive and residue numbers are compared in every chain: "3-5" selects
	    // residues 3, 4 and 5 of each chain. A non-numeric end leaves the set empty.
	    int k =set.indexOf("-");
	    String start = set.substring(0, k);
	    String end = set.substring(k+1);
	    try {
		int s = Integer.parseInt(start);
		int e = Integer.parseInt(end);
		
		for (int i = 0; i < map.getResidueCount(); i++) {
		    Residue r = map.getResidue(i);
		    if (r.getResidueId() < s || r.getResidueId() > e) continue;
		    
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		    
		}
	    } catch (NumberFormatException ex) {
		
	    }
	    
	}
	else if (set.startsWith("*")) { //*name
	    // Compares the end of residue number followed by chain id: residue 12 in chain A gives
	    // "12A", so "*A" and "*2A" both match it, and "*2A" also matches residue 2 in chain A.
	    // Only the pattern is upper-cased.
	    String match = set.substring(1).toUpperCase();
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		String n = new  Integer(r.getResidueId()).toString() + r.getChainId();
		if (n.endsWith(match)) {
		    for (int j = 0; j < r.getAtomCount(); j++) { 
			out.put(r.getAtom(j), value); 
		    }
		}
	    }
	    
	    
	}
	else if (!predefinedSets.contains(set)) { //no predefined set. check for a Python selection or a single atom/residue
	 
	    //check for Python sets/selections
	    Vector sets  = viewer.getAtomSetNames();
	    
	    // Named viewer sets are checked before elements and residues, so a set name hides an
	    // element or compound code spelled the same; its stored members become the keys.
	    if (sets.contains(set)) {
		
		Vector components = (Vector)viewer.getAtomSets().get(set);		
		
		for (int i = 0; i < components.size(); i++) 
		    out.put(components.get(i), value);

		return out;

	    }

	    
	    
	    //check for element
	    Element element = null;
	    // Element names and symbols are compared ignoring case, the scan starts at index 1 and
	    // takes the first match, and atoms are then picked by comparing their element with its
	    // atomic number.
	    for (int i =  1; i < PeriodicTable.getElementCount(); i++) {
		Element e = PeriodicTable.getElement(i);
		if (e.name.toUpperCase().equals(set.toUpperCase()) || e.symbol.toUpperCase().equals(set.toUpperCase())) {
		    element = e;
		    break;
		}
	    }
	    
	    if (element != null) { //select elements
		
		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
		    if (a.element == element.atomic_number)
			out.put(a, value);
		}
		
		return out;
	    }

	    // find searches anywhere in the text, so "3A.CA" matches with number 3 and chain A. The
	    // chain is taken from each residue's first atom and compared with the upper-cased letters.
	    Pattern aanum = Pattern.compile("(([0-9]+)([a-zA-Z]+))"); //specific residue: number followed by chain id, e.g. 3A
	    Matcher m = aanum.matcher(set);
	    boolean res = m.find();

	    Residue residue;

	    if (res) {
		
		String num = m.group(2);
		String name = m.group(3);
		
		
		try {
		    int residueId = Integer.parseInt(num);
		    
		    
		    residue = null;
		    for (int i = 0; i < map.getResidueCount(); i++) {
			Residue r = map.getResidue(i); 	    
			if (map.getChain(r.getAtom(0)).getChainId().equals(name.toUpperCase()) && r.getResidueId() == residueId) {
			    residue = r;
			    break;
			}
		    }
		    
		    
		    if (residue != null)  { //select residue
			// With a dot, only the atom whose name equals the text after it, ignoring case, is
			// returned; when no atom has that name the set stays empty.
			if (set.indexOf(".") > -1) { //selection specific atom
			    String an = set.substring(set.indexOf(".")+1).toUpperCase(); 
			    for (int j = 0; j < residue.getAtomCount(); j++) { 
				Atom at = residue.getAtom(j);
				if (at.name.toUpperCase().equals(an)) {
				    out.put(at, value);
				    return out;
				}
			    }
			}
			else { //select entire residue
			    
			    for (int j = 0; j < residue.getAtomCount(); j++) 
				out.put(residue.getAtom(j), value); 
			    
			}
		    }
		    else  {
			// A number and chain that match no residue give an empty set.
			out.clear(); //nothing to select
			return out;
		    }
		    
		} catch (NumberFormatException exx) {
		    exx.printStackTrace();
		    
		}
		return out;
	    }
	    
	    // Letters followed by digits, such as "GLY3" or "GLY3.CA". HOH and WAT are treated as one
	    // name, so "WAT5" also finds residue 5 coded HOH; any other name matches the compound code
	    // ignoring case and the first residue found is used.
	    aanum = Pattern.compile("(([a-zA-Z]+)([0-9]+))"); //check for residue: GLY3, residue name followed by sequence number
	    m = aanum.matcher(set);
	    res = m.find();
	

	    if (res) {
		
		String name = m.group(2);
		String num = m.group(3);
		
		
		
		try {
		    int residueId = Integer.parseInt(num);
		    
		    
		    residue = null;
		    if (name.equals("HOH") || name.equals("WAT")) {
			for (int i = 0; i < map.getResidueCount(); i++) {
			    Residue r = map.getResidue(i); 	    
			    
			    if ((r.getCompoundCode().equals("HOH")  || r.getCompoundCode().equals("WAT")) && r.getResidueId() == residueId) {
				residue = r;
				break;
			    }
			}
		    }
		    else {
			
			for (int i = 0; i < map.getResidueCount(); i++) {
			    Residue r = map.getResidue(i); 	    
			    if (r.getResidueId() == residueId && r.getCompoundCode().equalsIgnoreCase(name)) {
				residue = r;
				break;
			    }
			}
		    }
		    
		    
		    if (residue != null) {
			
			if (set.indexOf(".") > -1) { //selection specific atom
			    
			    String an = set.substring(set.indexOf(".")+1).toUpperCase(); 
			    for (int j = 0; j < residue.getAtomCount(); j++) { 
				Atom at = residue.getAtom(j);
				if (at.name.toUpperCase().equals(an)) {
				    out.put(at, value);
				    return out;
				}
			    }
			}
			else 
			    for (int j = 0; j < residue.getAtomCount(); j++) 
				out.put(residue.getAtom(j), value); 
			
			
			
		    }
		} catch (NumberFormatException exx) {
		    exx.printStackTrace();
		    
		}
		return out;
	    }
	    
	    // The first run of digits is a residue number, and every residue with that number in any
	    // chain is selected: "7" picks residue 7 of each chain.
	    aanum = Pattern.compile("([0-9]+)"); //check for residue number
	    m = aanum.matcher(set);
	    res = m.find();
	    
	    if (res) {
		
		String num = m.group(1);
		try {
		    int residueId = Integer.parseInt(num);
		    
		    
		    for (int i = 0; i < map.getResidueCount(); i++) {
			
			Residue r = map.getResidue(i);
			if (r.getResidueId() == residueId) {
			    
			    for (int j = 0; j < r.getAtomCount(); j++) 
				out.put(r.getAtom(j), value); 
			    
			    
			    
			}
		    }
		    return out;
		} catch (NumberFormatException e )  { }
		
		
	    }
	    //check for residue compound code (e.g., ATP)
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i); 	    
		
		
		if (r.getCompoundCode().toUpperCase().equals(set.toUpperCase())) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value); 
		    
		}
	    }
	    
	}
	else out =  getPredefinedSet(set);

	return out;
    }

    /**
     * Set by set strands; true only when the strand count is 1, which makes strands draw the
     * unsmoothed ribbon style.
     */
    private boolean trace = false;
    /**
     * Raised by cartoon on and cleared by trace or processRibbon once they have used it.
     */
    private boolean cartoon = false;

    /**
     * Draws or removes ribbons for the ribbon, ribbons and cartoon commands. "off" with nothing
     * selected removes the ribbon of every chain; with a selection only the selection's ribbon is
     * changed, smooth when the cartoon flag is raised. Any other flag, including an empty one,
     * draws ribbons with the same chain test as trace.
     */
    private void processRibbon(String flag) {
	if (flag.startsWith("off")) {
	    Hashtable selection = styles.getSelection();
	    // An empty selection table means nothing is selected, so off applies to every chain of the
	    // attached structure.
	    if (selection.size() == 0) {
		for (int i = 0; i < map.getChainCount(); i++) { //turn off all ribbons
		    Chain c = map.getChain(i);
		    viewer.removeRibbon(c, false);
		}
	    }
	    else { //otherwise just remove ribbon in selection
		if (cartoon) {
                        StylesPreferences.smoothRibbon = true;
                        viewer.setRibbonInSelection(false, 1, 0.8f, 2.0f);
                        StylesPreferences.smoothRibbon = false;
                        cartoon = false;

                } else {
                        StylesPreferences.smoothRibbon = false;
                        viewer.setRibbonInSelection(false, 3, 0.8f, 2.0f);
                }
	    }
	}
	else {
	    for (int i = 0; i < map.getChainCount(); i++) {
		Chain c = map.getChain(i);
		boolean selected  = false;
		for (int j = 0; j < c.getResidueCount(); j++){
		    Residue r = c.getResidue(j);
		    if (r.getClassification().equals("Amino Acid") || r.getClassification().equals("Nucleic Acid")) {

			if (styles.isSelected(r)) {
			    selected = true;
			    break;
			} else { //otherwise look at the reidue's atoms
			    for (int k = 0; k < r.getAtomCount(); k++) {
				Atom a = r.getAtom(k);
				if (styles.isSelected(a) && a.backbone) {
				    selected = true;
				    break;
				}
			    }
			}
		    }
		}
		
		//if any residue in this chain is selected create a cartoon
		//representation
		if (selected) {
		    if (cartoon) {
                	StylesPreferences.smoothRibbon = true;
                	viewer.createRibbonInSelection(1, 2.0f, 0.8f, true);
                	StylesPreferences.smoothRibbon = false;
                	cartoon = false;

		    } else {
                	StylesPreferences.smoothRibbon = false;
                	viewer.createRibbonInSelection(3, 2.0f, 0.8f, true);
		    }

		}
	    }

	}
	viewer.getGeometryViewer().updateView();
    }
		
    
    /**
     * Builds a predefined set from the attached map, mostly by classification ("Amino Acid",
     * "Nucleic Acid", "Ligand") and compound codes compared case-sensitively. Most sets hold atoms
     * only; at and hetero also add residue keys. A name with no branch gives an empty set.
     */
    private Hashtable getPredefinedSet(String set) {
	
	//chop off extra white spaces of set
	set = set.trim();
	Hashtable out = new Hashtable();
	if (set.equals("at")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Nucleic Acid") && (r.getCompoundCode().equals("A") || r.getCompoundCode().equals("T"))) {
		    // The residue key makes select skip this residue's atoms and select it whole.
		    out.put(r, value);
		    for (int j = 0; j < r.getAtomCount(); j++) { 
			out.put(r.getAtom(j), value); 
		    }
		}
	    }
	}
	else if (set.equals("cg")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Nucleic Acid") && (r.getCompoundCode().equals("C") || r.getCompoundCode().equals("G"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}	
	else if (set.equals("acidic")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ASP") || r.getCompoundCode().equals("GLU"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	    
	}
	else if (set.equals("acyclic")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && !r.getCompoundCode().equals("HIS") && !r.getCompoundCode().equals("PHE") && !r.getCompoundCode().equals("PRO") && !r.getCompoundCode().equals("TRP") && !r.getCompoundCode().equals("TYR")) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("aliphatic")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ALA") || r.getCompoundCode().equals("GLY") || r.getCompoundCode().equals("VAL") || r.getCompoundCode().equals("ILE") || r.getCompoundCode().equals("LEU"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	    
	}				
	else if (set.equals("alpha")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		// Only the alpha atom of each amino acid is added, not the rest of the residue.
		if (r.getClassification().equals("Amino Acid"))
		    out.put(r.getAlphaAtom(), value);
		    
	    }
	}
	else if (set.equals("amino")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("aromatic")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("TYR"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("backbone")) {
	    // Amino and nucleic acids both contribute only the atoms whose backbone flag is set.
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) {
		    for (int j = 0; j < r.getAtomCount(); j++){
			Atom a = r.getAtom(j);
			if (a.backbone) out.put(a, value);
		    }
		}
		else if (r.getClassification().equals("Nucleic Acid")) {
		    for (int j = 0; j < r.getAtomCount(); j++){
			Atom a = r.getAtom(j);
			if (a.backbone) out.put(a, value);
		    }
		}
	    } 
	}
	else if (set.equals("basic")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ARG") || r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("LYS"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		    
		}
	    } 
	}
	else if (set.equals("bonded")) {
	    // An atom counts as bonded when the map lists at least one bond for it; a null list counts
	    // as none.
	    for (int i = 0; i < map.getAtomCount(); i++) {
		Atom a = map.getAtom(i);
		Vector bonds = map.getBonds(a);
		if (bonds == null || bonds.size() == 0) continue;
		out.put(a, value);
	    }	    
	}
	else if (set.equals("buried")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ALA") || r.getCompoundCode().equals("CYS") || r.getCompoundCode().equals("ILE") || r.getCompoundCode().equals("LEU") || r.getCompoundCode().equals("MET") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("VAL"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("charged")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ARG") || r.getCompoundCode().equals("ASP") || r.getCompoundCode().equals("GLU") || r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("LYS"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		    
		}
	    } 
	}
	else if (set.equals("cyclic")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("PRO") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("TYR"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}			
	else if (set.equals("cystine")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && r.getCompoundCode().equals("CYS")) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 

	}
	else if (set.equals("helix")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && r.getConformationType().equals(StructureComponentRegistry.TYPE_HELIX)) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);    
		}
	    } 
	}			
	else if (set.equals("hetero")) {

	    
	    for (int i = 0; i < map.getAtomCount(); i++) {
		Atom a = map.getAtom(i);
		// Keeps atoms of Ligand residues and of HOH or WAT residues, and adds their residues as
		// extra keys.
		if (!a.residue.getClassification().equals("Ligand") && !a.residue.getCompoundCode().equals("HOH") && !a.residue.getCompoundCode().equals("WAT")) continue;
		
		out.put(a, value);
		if (!out.contains(a.residue)) out.put(a.residue, value);
		
	    }
	    
	    
	}					
	else if (set.equals("hydrogen")) {
	    
	    
	    for (int i = 0; i < map.getAtomCount(); i++) {
		Atom a = map.getAtom(i);
		// element holds the atomic number, as the element branch of parseUnarySet shows, so 1
		// picks hydrogen atoms.
		if (a.element == 1)
		    out.put(a, value);
	    }
	    

	}
	else if (set.equals("hydrophobic")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ALA") || r.getCompoundCode().equals("GLY") || r.getCompoundCode().equals("ILE") || r.getCompoundCode().equals("LEU") || r.getCompoundCode().equals("MET") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("PRO") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("TYR") || r.getCompoundCode().equals("VAL"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}					
	else if (set.equals("large")) {

	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ARG") || r.getCompoundCode().equals("GLU") || r.getCompoundCode().equals("GLN") || r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("ILE") || r.getCompoundCode().equals("LEU") || r.getCompoundCode().equals("LYS") || r.getCompoundCode().equals("MET") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("TYR"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("ligand")) {

	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Ligand") && !r.getCompoundCode().equals("HOH") && !r.getCompoundCode().equals("WAT")) {
		    for (int j = 0; j < r.getAtomCount(); j++) {
			out.put(r.getAtom(j), value);
		    }
		}
	    } 
	}				
	else if (set.equals("medium")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ASP") || r.getCompoundCode().equals("ASN") || r.getCompoundCode().equals("CYS") || r.getCompoundCode().equals("PRO") || r.getCompoundCode().equals("THR") || r.getCompoundCode().equals("VAL"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}			
	else if (set.equals("neutral")) {

	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && !r.getCompoundCode().equals("ARG") && !r.getCompoundCode().equals("ASP") && !r.getCompoundCode().equals("GLU") && !r.getCompoundCode().equals("LYS")) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("nucleic")) {

	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Nucleic Acid")) { 
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}				
	else if (set.equals("polar")) {

	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && (r.getCompoundCode().equals("ARG") || r.getCompoundCode().equals("ASN") || r.getCompoundCode().equals("ASP") || r.getCompoundCode().equals("CYS") || r.getCompoundCode().equals("GLU") || r.getCompoundCode().equals("GLN") || r.getCompoundCode().equals("HIS") || r.getCompoundCode().equals("LYS") || r.getCompoundCode().equals("SER") || r.getCompoundCode().equals("THR"))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}				
	else if (set.equals("protein")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) { 
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}					
	else if (set.equals("purine")) {

	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Nucleic Acid") && (r.getCompoundCode().equals("A") || r.getCompoundCode().equals("G"))) { 
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("pyrimidine")) {

	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Nucleic Acid") && (r.getCompoundCode().equals("T") || r.getCompoundCode().equals("C"))) { 
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}					
	else if (set.equals("sheet")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid") && r.getConformationType().equals(StructureComponentRegistry.TYPE_STRAND)) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);    
		}
	    } 

	}
	else if (set.equals("sidechain")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) {
		    for (int j = 0; j < r.getAtomCount(); j++){
			Atom a = r.getAtom(j);
			// Amino acids drop their main-chain atoms by name and keep the rest.
			if (a.name.equals("N") || a.name.equals("CA") || a.name.equals("C") || a.name.equals("O") || a.name.equals("O\"") || a.name.equals("OX")) continue;
			out.put(r.getAtom(j), value);
		    }
		}
		else if (r.getClassification().equals("Nucleic Acid")) {
		    for (int j = 0; j < r.getAtomCount(); j++){
			
			Atom a = r.getAtom(j);
			// Nucleic acids drop P and every atom whose name contains a prime, which also covers
			// the primed names listed before it.
			if (a.name.equals("P") || a.name.equals("O3'") || a.name.equals("C3'") || a.name.equals("C4'") || a.name.equals("C5'") || a.name.equals("O5'") || a.name.indexOf("'") > -1) continue;
			out.put(a, value);
		    }
		}
	    } 
	}
	else if (set.equals("small")) {
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) {
		    if (!(r.getCompoundCode().equals("ALA") || r.getCompoundCode().equals("GLY") || r.getCompoundCode().equals("SER"))) continue;
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}				
	else if (set.equals("solvent") || set.equals("water")) {

	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);

		// solvent and water are the same set: all atoms of HOH or WAT residues, whatever their
		// classification.
		if (r.getCompoundCode().equals("HOH") || r.getCompoundCode().equals("WAT")) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}
	else if (set.equals("surface")) {

	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		if (r.getClassification().equals("Amino Acid")) {
		    // surface is the amino acids left out of the buried list.
		    if (r.getCompoundCode().equals("ALA") || r.getCompoundCode().equals("CYS") || r.getCompoundCode().equals("ILE") || r.getCompoundCode().equals("LEU") || r.getCompoundCode().equals("MET") || r.getCompoundCode().equals("PHE") || r.getCompoundCode().equals("TRP") || r.getCompoundCode().equals("VAL")) continue;
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);
		}
	    } 
	}						
	else if (set.equals("turn")) {
	    
	    for (int i = 0; i < map.getResidueCount(); i++) {
		Residue r = map.getResidue(i);
		// turn takes amino acids whose conformation type is either coil or turn.
		if (r.getClassification().equals("Amino Acid") && (r.getConformationType().equals(StructureComponentRegistry.TYPE_COIL) || r.getConformationType().equals(StructureComponentRegistry.TYPE_TURN))) {
		    for (int j = 0; j < r.getAtomCount(); j++) 
			out.put(r.getAtom(j), value);    
		}
	    } 

	}
	else if (set.equals("ions")) {
	    //ions are not collected; the set stays empty
	}


	return out;
    }

    /**
     * Moves along a view axis by a whole number of units, truncating the value so "2.7" gives 2.
     * With more than one structure loaded, the attached structure's atoms and centre are shifted
     * in space, moving it against the others; with one structure the camera is moved instead.
     * Initial coordinates are saved on the first call so reset can undo the change.
     */
    private String processMove(String flag, boolean rasmol) {
	

	StringTokenizer tok = new StringTokenizer(flag, " ", false);
	String axis = tok.nextToken().trim();
	String value = tok.nextToken().trim();
	if (viewer.getInitialCoordinates(structure) == null)
	    viewer.saveInitialCoordinates(structure);

	//get the integer value
	int v = 10;
	try {
	    v = (int)Double.parseDouble(value);
		    
	} catch (NumberFormatException e) {
	    return "Invalid value for structure translation: " + value;
	}
	
	int ax = 0; //default: x axis
	// The axis is chosen by its first letter ignoring case, anything but Y or Z meaning x; in
	// RasMol mode a y move is reversed, so "move y 5" shifts by -5.
	if (axis.toUpperCase().startsWith("Y")) 
	    {ax = 1; if (rasmol) v =-v;}
	else if (axis.toUpperCase().startsWith("Z")) 
	    ax = 2;
			    
	if (viewer.getLoadedStructures().size() > 1) { //translate structure in space
	    if (ax == 0) {
		//horizontal axis on viewport
		double[] look = viewer.getGeometryViewer().getLookAt();
		double[] up = viewer.getGeometryViewer().getUpVector();
		// Screen-horizontal direction: the cross product of the look-at and up vectors, normalised
		// and scaled by v so the shift is v units long.
		double[] vector =  Algebra.crossProduct(look, up);
		Algebra.normalizeVector(vector);
		//stretch vector
		Algebra.scalarMultiply(vector, v);
		double[] matrix = StructureMath.getLinearTranslationMatrix(vector);
		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
		}
		// The centre moves with the atoms so that later rotations still pivot about the structure.
		StructureMath.transformCoordinates(map.getCenter(), matrix);
	    }
	    else if (ax == 1) {

		//vertical axis on viewport
		double[] up = viewer.getGeometryViewer().getUpVector();
		double[] vector = new double[3];
		vector[0] = up[0];
		vector[1] = up[1];
		vector[2] = up[2];
		Algebra.normalizeVector(vector);
		//stretch vector
		Algebra.scalarMultiply(vector, v);
		double[] matrix = StructureMath.getLinearTranslationMatrix(vector);
		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
		}
		StructureMath.transformCoordinates(map.getCenter(), matrix);
	    }
	    else if (ax == 2) {
		//depth axis in viewport
		double[] look = viewer.getGeometryViewer().getLookAt();
		double[] vector = new double[3];
		vector[0] = look[0];
		vector[1] = look[1];
		vector[2] = look[2];
		Algebra.normalizeVector(vector);
		//stretch vector
		Algebra.scalarMultiply(vector, v);
		double[] matrix = StructureMath.getLinearTranslationMatrix(vector);
		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
		}
		StructureMath.transformCoordinates(map.getCenter(), matrix);
	    }
	    // Atom coordinates were changed in place, so the viewer must rebuild its appearance to
	    // show them.
	    viewer.updateAppearance();
	}
	else viewer.getGeometryViewer().translate(ax, v);

	return null;
    }

    /**
     * Rotates by the truncated value v about a view axis. With more than one structure loaded the
     * attached structure's atoms are turned in space; with one structure the camera rotates about
     * the structure centre. Initial coordinates are saved on the first call so reset can undo it.
     */
    private String processRotation(String flag, boolean rasmol) {
	StringTokenizer tok = new StringTokenizer(flag, " ", false);
	String axis = tok.nextToken().trim();
	String value = tok.nextToken().trim();
	if (viewer.getInitialCoordinates(structure) == null)
	    viewer.saveInitialCoordinates(structure);
	
	//get the integer value
	int v = 10;
	try {
	    v = (int)Double.parseDouble(value);
		    
	} catch (NumberFormatException e) {
	    return "Invalid value for structure rotation: " + value;
	}


	int ax = 0; //default: x axis
	if (axis.toUpperCase().startsWith("Y")) 
	    ax = 1; 
	else if (axis.toUpperCase().startsWith("Z")) {
	    ax = 2;
	    // In RasMol mode a z rotation is reversed here, and the ax == 2 branch below negates again
	    // when it builds its matrix, so in that branch "rotate z 30" turns by 30.
	    if (rasmol) v =-v;
	}
			    

	// Each atom is moved so the centre sits at the origin, rotated about the view axis, and moved
	// back, so the structure turns about its own centre, which therefore stays in place.
	double[] toOrigin = StructureMath.getToOriginMatrix(map.getCenter());
	double[] fromOrigin = StructureMath.getFromOriginMatrix(map.getCenter());

	if (viewer.getLoadedStructures().size() > 1) { //rotate structure in space
	    
	    
	    if (ax == 0) {
		//horizontal axis on viewport
		double[] look = viewer.getGeometryViewer().getLookAt();
		double[] up = viewer.getGeometryViewer().getUpVector();
		double[] vector =  Algebra.crossProduct(look, up);
		double[] matrix = StructureMath.getLinearRotationMatrix(v, vector);

		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
		    StructureMath.transformCoordinates(a.coordinate, toOrigin);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
				        StructureMath.transformCoordinates(a.coordinate, fromOrigin);
		}		    
	    }
	    else if (ax == 1) {

		
		//vertical axis on viewport
		double[] vector = viewer.getGeometryViewer().getUpVector();
		double[] matrix = StructureMath.getLinearRotationMatrix(v, vector);

		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
			StructureMath.transformCoordinates(a.coordinate, toOrigin);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
		        StructureMath.transformCoordinates(a.coordinate, fromOrigin);
		}	    
	    }
	    else if (ax == 2) {
		//depth axis in viewport
			double[] vector = viewer.getGeometryViewer().getLookAt();
		double[] matrix = StructureMath.getLinearRotationMatrix(-v, vector);
		for (int i = 0; i < map.getAtomCount(); i++) {
		    Atom a = map.getAtom(i);
			StructureMath.transformCoordinates(a.coordinate, toOrigin);
		    StructureMath.transformCoordinates(a.coordinate, matrix);
		 StructureMath.transformCoordinates(a.coordinate, fromOrigin);
		}
	    }
	    viewer.updateAppearance();
	}
	else viewer.getGeometryViewer().rotate(map.getCenter(), ax, v);
	    
	return null;
    }
    
    /**
     * Detaches only when s is the attached structure and turns trace off; detaching any other
     * structure leaves the reader unchanged.
     */
    public void clear(Structure s) {
	if (s == structure) {
	    structure = null;
	    map = null;
	    styles = null;
	    trace = false;
	}
    }

    /**
     * Detaches whatever is attached and turns trace off, so the next command needs a load, an
     * attach or a single loaded structure.
     */
    public void clear() {
	structure = null;
	map = null;
	styles = null;
	trace = false;
    }
		
    /**
     * Clears the selection of the attached structure, and does nothing when none is attached.
     */
    public void clearSelection() {
	if (styles != null)
	    styles.selectNone(false, false);
    }
    
}
