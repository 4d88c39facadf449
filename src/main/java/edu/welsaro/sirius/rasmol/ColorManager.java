package edu.welsaro.sirius.rasmol;

import edu.welsaro.mbt.StructureComponentRegistry;

import java.awt.Color;
import java.util.HashMap;

/**
 * The colour schemes a script can name: AMINO (by residue type), STRUCTURE (by secondary
 * structure) and CPK (by element).
 */
public class ColorManager {
	private static final HashMap schemes = new HashMap();

	static {
		ColorScheme amino = new ColorScheme("AMINO", new Color(190, 160, 110));
		amino.put("ASP", new Color(230, 10, 10));
		amino.put("GLU", new Color(230, 10, 10));
		amino.put("CYS", new Color(230, 230, 0));
		amino.put("MET", new Color(230, 230, 0));
		amino.put("LYS", new Color(20, 90, 255));
		amino.put("ARG", new Color(20, 90, 255));
		amino.put("SER", new Color(250, 150, 0));
		amino.put("THR", new Color(250, 150, 0));
		amino.put("PHE", new Color(50, 50, 170));
		amino.put("TYR", new Color(50, 50, 170));
		amino.put("ASN", new Color(0, 220, 220));
		amino.put("GLN", new Color(0, 220, 220));
		amino.put("GLY", new Color(235, 235, 235));
		amino.put("LEU", new Color(15, 130, 15));
		amino.put("VAL", new Color(15, 130, 15));
		amino.put("ILE", new Color(15, 130, 15));
		amino.put("ALA", new Color(200, 200, 200));
		amino.put("TRP", new Color(180, 90, 180));
		amino.put("HIS", new Color(130, 130, 210));
		amino.put("PRO", new Color(220, 150, 130));
		schemes.put(amino.getName(), amino);

		ColorScheme structure = new ColorScheme("STRUCTURE", new Color(255, 255, 255));
		structure.put(StructureComponentRegistry.TYPE_HELIX, new Color(255, 0, 128));
		structure.put(StructureComponentRegistry.TYPE_STRAND, new Color(255, 200, 0));
		structure.put(StructureComponentRegistry.TYPE_TURN, new Color(96, 128, 255));
		structure.put(StructureComponentRegistry.TYPE_COIL, new Color(255, 255, 255));
		schemes.put(structure.getName(), structure);

		ColorScheme cpk = new ColorScheme("CPK", new Color(255, 20, 147));
		cpk.put(Short.valueOf((short)1), new Color(255, 255, 255));
		cpk.put(Short.valueOf((short)5), new Color(0, 255, 0));
		cpk.put(Short.valueOf((short)6), new Color(200, 200, 200));
		cpk.put(Short.valueOf((short)7), new Color(143, 143, 255));
		cpk.put(Short.valueOf((short)8), new Color(240, 0, 0));
		cpk.put(Short.valueOf((short)9), new Color(218, 165, 32));
		cpk.put(Short.valueOf((short)11), new Color(0, 0, 255));
		cpk.put(Short.valueOf((short)12), new Color(34, 139, 34));
		cpk.put(Short.valueOf((short)15), new Color(255, 165, 0));
		cpk.put(Short.valueOf((short)16), new Color(255, 200, 50));
		cpk.put(Short.valueOf((short)17), new Color(0, 255, 0));
		cpk.put(Short.valueOf((short)20), new Color(128, 128, 144));
		cpk.put(Short.valueOf((short)26), new Color(255, 165, 0));
		cpk.put(Short.valueOf((short)29), new Color(165, 42, 42));
		cpk.put(Short.valueOf((short)30), new Color(165, 42, 42));
		cpk.put(Short.valueOf((short)35), new Color(165, 42, 42));
		cpk.put(Short.valueOf((short)53), new Color(160, 32, 240));
		schemes.put(cpk.getName(), cpk);
	}

	/** The scheme of that upper-case name, or null when there is none. */
	public static ColorScheme getColorScheme(String name) {
		return (ColorScheme)schemes.get(name);
	}
}
