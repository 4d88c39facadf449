package edu.welsaro.sirius.util;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Residue tables of the 20 amino acids: bond templates, hydrogen names and side-chain pKa values.
 */
public class ProteinProperties {
	// Heavy-atom bonds beyond the backbone ("A-B" single, "A=B" double, Kekule rings), then
	// after "|" the hydrogens of each heavy atom ("ATOM:H1,H2"). Backbone: N-CA, CA-C, C=O, C-OXT,
	// CA-CB (not GLY), N:H (not PRO), CA:HA.
	private static final String[][] RESIDUES = {
		{ "ALA", "A", "|CB:HB1,HB2,HB3" },
		{ "ARG", "R", "CB-CG CG-CD CD-NE NE-CZ CZ-NH1 CZ=NH2|CB:HB2,HB3 CG:HG2,HG3 CD:HD2,HD3 NE:HE NH1:HH11,HH12 NH2:HH21,HH22" },
		{ "ASN", "N", "CB-CG CG=OD1 CG-ND2|CB:HB2,HB3 ND2:HD21,HD22" },
		{ "ASP", "D", "CB-CG CG=OD1 CG-OD2|CB:HB2,HB3" },
		{ "CYS", "C", "CB-SG|CB:HB2,HB3 SG:HG" },
		{ "GLN", "Q", "CB-CG CG-CD CD=OE1 CD-NE2|CB:HB2,HB3 CG:HG2,HG3 NE2:HE21,HE22" },
		{ "GLU", "E", "CB-CG CG-CD CD=OE1 CD-OE2|CB:HB2,HB3 CG:HG2,HG3" },
		{ "GLY", "G", "|CA:HA2,HA3" },
		{ "HIS", "H", "CB-CG CG-ND1 CG=CD2 ND1=CE1 CE1-NE2 NE2-CD2|CB:HB2,HB3 CD2:HD2 CE1:HE1 NE2:HE2" },
		{ "ILE", "I", "CB-CG1 CB-CG2 CG1-CD1|CB:HB CG1:HG12,HG13 CG2:HG21,HG22,HG23 CD1:HD11,HD12,HD13" },
		{ "LEU", "L", "CB-CG CG-CD1 CG-CD2|CB:HB2,HB3 CG:HG CD1:HD11,HD12,HD13 CD2:HD21,HD22,HD23" },
		{ "LYS", "K", "CB-CG CG-CD CD-CE CE-NZ|CB:HB2,HB3 CG:HG2,HG3 CD:HD2,HD3 CE:HE2,HE3 NZ:HZ1,HZ2,HZ3" },
		{ "MET", "M", "CB-CG CG-SD SD-CE|CB:HB2,HB3 CG:HG2,HG3 CE:HE1,HE2,HE3" },
		{ "PHE", "F", "CB-CG CG=CD1 CG-CD2 CD1-CE1 CD2=CE2 CE1=CZ CE2-CZ|CB:HB2,HB3 CD1:HD1 CD2:HD2 CE1:HE1 CE2:HE2 CZ:HZ" },
		{ "PRO", "P", "CB-CG CG-CD CD-N|CB:HB2,HB3 CG:HG2,HG3 CD:HD2,HD3" },
		{ "SER", "S", "CB-OG|CB:HB2,HB3 OG:HG" },
		{ "THR", "T", "CB-OG1 CB-CG2|CB:HB OG1:HG1 CG2:HG21,HG22,HG23" },
		{ "TRP", "W", "CB-CG CG=CD1 CG-CD2 CD1-NE1 NE1-CE2 CD2=CE2 CD2-CE3 CE2-CZ2 CE3=CZ3 CZ2=CH2 CZ3-CH2|CB:HB2,HB3 CD1:HD1 NE1:HE1 CE3:HE3 CZ2:HZ2 CZ3:HZ3 CH2:HH2" },
		{ "TYR", "Y", "CB-CG CG=CD1 CG-CD2 CD1-CE1 CD2=CE2 CE1=CZ CE2-CZ CZ-OH|CB:HB2,HB3 CD1:HD1 CD2:HD2 CE1:HE1 CE2:HE2 OH:HH" },
		{ "VAL", "V", "CB-CG1 CB-CG2|CB:HB CG1:HG11,HG12,HG13 CG2:HG21,HG22,HG23" } };

	private static final HashMap bondMap = new HashMap();
	private static final HashMap hNaming = new HashMap();
	private static final HashMap pka = new HashMap();
	private static final String singleLetters;

	static {
		StringBuffer letters = new StringBuffer();
		for (int i = 0; i < RESIDUES.length; i++) {
			String code = RESIDUES[i][0];
			letters.append(RESIDUES[i][1]);
			String spec = RESIDUES[i][2];
			String heavy = "N-CA CA-C C=O C-OXT " + (code.equals("GLY") ? "" : "CA-CB ")
					+ spec.substring(0, spec.indexOf('|'));
			String hydrogens = (code.equals("PRO") ? "" : "N:H ") + (code.equals("GLY") ? "" : "CA:HA ")
					+ spec.substring(spec.indexOf('|') + 1);

			HashMap bonds = new HashMap();
			HashMap names = new HashMap();
			StringTokenizer tok = new StringTokenizer(heavy);
			while (tok.hasMoreTokens()) {
				String b = tok.nextToken();
				int k = b.indexOf('-') > 0 ? b.indexOf('-') : b.indexOf('=');
				bonds.put(b.substring(0, k) + ":" + b.substring(k + 1),
						Float.valueOf(b.charAt(k) == '=' ? 2.0f : 1.0f));
			}
			tok = new StringTokenizer(hydrogens);
			while (tok.hasMoreTokens()) {
				String h = tok.nextToken();
				String atom = h.substring(0, h.indexOf(':'));
				String[] hs = h.substring(h.indexOf(':') + 1).split(",");
				names.put(atom, hs);
				for (int j = 0; j < hs.length; j++) {
					bonds.put(atom + ":" + hs[j], Float.valueOf(1.0f));
				}
			}
			bondMap.put(code, bonds);
			hNaming.put(code, names);
		}
		singleLetters = letters.toString();

		// side-chain pKa values
		pka.put("ASP", Float.valueOf(3.9f));
		pka.put("GLU", Float.valueOf(4.07f));
		pka.put("HIS", Float.valueOf(6.04f));
		pka.put("CYS", Float.valueOf(8.18f));
		pka.put("TYR", Float.valueOf(10.46f));
		pka.put("LYS", Float.valueOf(10.54f));
		pka.put("ARG", Float.valueOf(12.48f));
	}

	/**
	 * Compound code -> bond template ("ATOM1:ATOM2" -> Float order, each pair once).
	 */
	public static HashMap getBondMap() {
		return bondMap;
	}

	/**
	 * The bond template of one amino acid, or null for any other compound.
	 */
	public static HashMap getBondMapping(String code) {
		return (HashMap) bondMap.get(code);
	}

	/**
	 * Heavy-atom name -> the names of its hydrogens (String[]), or null for a compound that is
	 * not an amino acid.
	 */
	public static HashMap getHNaming(String code) {
		return (HashMap) hNaming.get(code);
	}

	/**
	 * Compound code -> Float side-chain pKa, for the ionisable amino acids.
	 */
	public static HashMap getPKATable() {
		return pka;
	}

	public static boolean isAminoAcid(String code) {
		return code != null && bondMap.containsKey(code);
	}

	public static boolean isSingleLetterAminoAcid(String code) {
		return code != null && code.length() == 1 && singleLetters.indexOf(code.toUpperCase()) >= 0;
	}
}
