package edu.welsaro.sirius.util;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Residue tables of the nucleotides (DNA DA/DC/DG/DT, RNA A/C/G/U and T): bond templates and
 * base pKa values.
 */
public class DNAProperties {
	// sugar-phosphate bonds of every nucleotide ("A-B" single, "A=B" double)
	private static final String BACKBONE = "P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' C4'-C3' C3'-O3' "
			+ "C3'-C2' C2'-C1' C1'-O4' C2'-O2' ";
	private static final String PURINE = "C1'-N9 N9-C8 C8=N7 N7-C5 C4-N9 ";
	private static final String PYRIMIDINE = "C1'-N1 N1-C2 C2=O2 C2-N3 C5=C6 C6-N1 ";
	private static final String[][] BASES = {
		{ "A", PURINE + "C5-C6 C6=N1 N1-C2 C2=N3 N3-C4 C4=C5 C6-N6" },
		{ "G", PURINE + "C5=C4 C4-N3 N3=C2 C2-N1 N1-C6 C6-C5 C6=O6 C2-N2" },
		{ "C", PYRIMIDINE + "N3=C4 C4-N4 C4-C5" },
		{ "T", PYRIMIDINE + "N3-C4 C4=O4 C4-C5 C5-C7" },
		{ "U", PYRIMIDINE + "N3-C4 C4=O4 C4-C5" } };

	private static final HashMap bondMap = new HashMap();
	private static final HashMap pka = new HashMap();

	static {
		for (int i = 0; i < BASES.length; i++) {
			HashMap bonds = new HashMap();
			StringTokenizer tok = new StringTokenizer(BACKBONE + BASES[i][1]);
			while (tok.hasMoreTokens()) {
				String b = tok.nextToken();
				int k = b.indexOf('-') > 0 ? b.indexOf('-') : b.indexOf('=');
				Float order = Float.valueOf(b.charAt(k) == '=' ? 2.0f : 1.0f);
				String key = b.substring(0, k) + ":" + b.substring(k + 1);
				bonds.put(key, order);
				// the older atom names: O1P/O2P, "*" for "'", C5M for the thymine methyl
				String old = key.replace("OP1", "O1P").replace("OP2", "O2P").replace('\'', '*')
						.replace("C7", "C5M");
				bonds.put(old, order);
			}
			String code = BASES[i][0];
			bondMap.put(code, bonds);
			bondMap.put("D" + code, bonds);
		}

		// base pKa values
		pka.put("A", Float.valueOf(3.5f));
		pka.put("C", Float.valueOf(4.2f));
		pka.put("G", Float.valueOf(9.2f));
		pka.put("T", Float.valueOf(9.7f));
		pka.put("U", Float.valueOf(9.3f));
	}

	/**
	 * Compound code -> bond template ("ATOM1:ATOM2" -> Float order, each pair once per naming).
	 */
	public static HashMap getBondMap() {
		return bondMap;
	}

	/**
	 * The bond template of one nucleotide, or null for any other compound.
	 */
	public static HashMap getBondMapping(String code) {
		return (HashMap) bondMap.get(code);
	}

	/**
	 * Base letter -> Float pKa.
	 */
	public static HashMap getPKATable() {
		return pka;
	}

	public static boolean isNucleicAcid(String code) {
		return code != null && bondMap.containsKey(code);
	}
}
