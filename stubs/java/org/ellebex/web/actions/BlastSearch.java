// Stand-in for the server's BLAST service: Smith-Waterman scores of a protein query against the stand-in's own small FASTA database (blastdb.fasta), with e-values.
package org.ellebex.web.actions;

import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Local alignment with BLOSUM62 and affine gaps (open 11, extend 1, as gapped BLAST scores
 * proteins); the e-value is Karlin-Altschul's K m n e^(-lambda S) with that scheme's lambda and K,
 * n being the length of the whole database. Hits with an e-value up to 10 come back best first.
 */
public class BlastSearch
{
	static final String AMINO = "ARNDCQEGHILKMFPSTWYV";

	static final int[][] BLOSUM62 = {
		{ 4,-1,-2,-2, 0,-1,-1, 0,-2,-1,-1,-1,-1,-2,-1, 1, 0,-3,-2, 0},
		{-1, 5, 0,-2,-3, 1, 0,-2, 0,-3,-2, 2,-1,-3,-2,-1,-1,-3,-2,-3},
		{-2, 0, 6, 1,-3, 0, 0, 0, 1,-3,-3, 0,-2,-3,-2, 1, 0,-4,-2,-3},
		{-2,-2, 1, 6,-3, 0, 2,-1,-1,-3,-4,-1,-3,-3,-1, 0,-1,-4,-3,-3},
		{ 0,-3,-3,-3, 9,-3,-4,-3,-3,-1,-1,-3,-1,-2,-3,-1,-1,-2,-2,-1},
		{-1, 1, 0, 0,-3, 5, 2,-2, 0,-3,-2, 1, 0,-3,-1, 0,-1,-2,-1,-2},
		{-1, 0, 0, 2,-4, 2, 5,-2, 0,-3,-3, 1,-2,-3,-1, 0,-1,-3,-2,-2},
		{ 0,-2, 0,-1,-3,-2,-2, 6,-2,-4,-4,-2,-3,-3,-2, 0,-2,-2,-3,-3},
		{-2, 0, 1,-1,-3, 0, 0,-2, 8,-3,-3,-1,-2,-1,-2,-1,-2,-2, 2,-3},
		{-1,-3,-3,-3,-1,-3,-3,-4,-3, 4, 2,-3, 1, 0,-3,-2,-1,-3,-1, 3},
		{-1,-2,-3,-4,-1,-2,-3,-4,-3, 2, 4,-2, 2, 0,-3,-2,-1,-2,-1, 1},
		{-1, 2, 0,-1,-3, 1, 1,-2,-1,-3,-2, 5,-1,-3,-1, 0,-1,-3,-2,-2},
		{-1,-1,-2,-3,-1, 0,-2,-3,-2, 1, 2,-1, 5, 0,-2,-1,-1,-1,-1, 1},
		{-2,-3,-3,-3,-2,-3,-3,-3,-1, 0, 0,-3, 0, 6,-4,-2,-2, 1, 3,-1},
		{-1,-2,-2,-1,-3,-1,-1,-2,-2,-3,-3,-1,-2,-4, 7,-1,-1,-4,-3,-2},
		{ 1,-1, 1, 0,-1, 0, 0, 0,-1,-2,-2, 0,-1,-2,-1, 4, 1,-3,-2,-2},
		{ 0,-1, 0,-1,-1,-1,-1,-2,-2,-1,-1,-1,-1,-2,-1, 1, 5,-2,-2, 0},
		{-3,-3,-4,-4,-2,-2,-3,-2,-2,-3,-2,-3,-1, 1,-4,-3,-2,11, 2,-3},
		{-2,-2,-2,-3,-2,-1,-2,-3, 2,-1,-1,-2,-1, 3,-3,-2,-2, 2, 7,-1},
		{ 0,-3,-3,-3,-1,-2,-2,-3,-3, 3, 1,-2, 1,-1,-2,-2, 0,-3,-1, 4}};

	static final int GAP_OPEN = 11, GAP_EXTEND = 1;
	static final double LAMBDA = 0.267, K = 0.041;
	static final double MAX_EVALUE = 10;

	/** database entries as {accession, name, description, sequence} */
	private static List database;

	/**
	 * The hits of a query (residue letters; gaps, digits and blanks are ignored) as a DataSet of
	 * DataBlocks: id and accession, name, description, e-value.
	 */
	public static DataSet search(String query) throws IOException {
		List db = getDatabase();
		String q = query.toUpperCase().replaceAll("[^A-Z]", "");
		long n = 0;
		for (int i = 0; i < db.size(); i++) n += ((String[])db.get(i))[3].length();
		List hits = new ArrayList();
		for (int i = 0; i < db.size(); i++) {
			String[] entry = (String[])db.get(i);
			int score = score(q, entry[3]);
			double evalue = K * q.length() * n * Math.exp(-LAMBDA * score);
			if (score > 0 && evalue <= MAX_EVALUE) hits.add(new Object[] {entry, Integer.valueOf(score), Double.valueOf(evalue)});
		}
		Collections.sort(hits, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer)((Object[])b)[1]).compareTo((Integer)((Object[])a)[1]);
			}
		});
		DataSet result = new DataSet();
		for (int i = 0; i < hits.size(); i++) {
			Object[] hit = (Object[])hits.get(i);
			String[] entry = (String[])hit[0];
			DataBlock block = new DataBlock(entry[0]);
			block.setAccession(entry[0]);
			block.setName(entry[1]);
			block.setDescription(entry[2]);
			block.setEvalue(format(((Double)hit[2]).doubleValue()));
			result.addData(block);
		}
		return result;
	}

	/** an e-value as BLAST prints it: 0.0, 3e-45, 0.012, 1.5 */
	static String format(double e) {
		if (e < 1e-180) return "0.0";
		if (e < 0.01) return String.format(Locale.ROOT, "%.0e", e);
		return String.format(Locale.ROOT, "%.2g", e);
	}

	/**
	 * The best local alignment score of a and b (Gotoh: H best ending here, E gap in a, F gap in b).
	 */
	static int score(String a, String b) {
		int m = b.length();
		int[] h = new int[m + 1], e = new int[m + 1];
		int best = 0;
		for (int i = 1; i <= a.length(); i++) {
			int diagonal = 0, f = 0;
			h[0] = 0;
			for (int j = 1; j <= m; j++) {
				e[j] = Math.max(e[j] - GAP_EXTEND, h[j] - GAP_OPEN - GAP_EXTEND);
				f = Math.max(f - GAP_EXTEND, h[j - 1] - GAP_OPEN - GAP_EXTEND);
				int value = Math.max(0, diagonal + pair(a.charAt(i - 1), b.charAt(j - 1)));
				value = Math.max(value, Math.max(e[j], f));
				diagonal = h[j];
				h[j] = value;
				if (value > best) best = value;
			}
		}
		return best;
	}

	/** BLOSUM62 score of two residues; letters outside the 20 score -1 */
	static int pair(char x, char y) {
		int i = AMINO.indexOf(x), j = AMINO.indexOf(y);
		if (i < 0 || j < 0) return -1;
		return BLOSUM62[i][j];
	}

	private static synchronized List getDatabase() throws IOException {
		if (database != null) return database;
		List entries = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(BlastSearch.class.getResourceAsStream("blastdb.fasta"), "UTF-8"));
		String line;
		String[] entry = null;
		StringBuffer sequence = new StringBuffer();
		while ((line = in.readLine()) != null) {
			if (line.startsWith(";")) continue;
			if (line.startsWith(">")) {
				if (entry != null) entry[3] = sequence.toString();
				String[] header = line.substring(1).trim().split("\\s+", 3);
				entry = new String[] {header[0], header[1], header.length > 2 ? header[2] : "", null};
				entries.add(entry);
				sequence.setLength(0);
			}
			else {
				sequence.append(line.trim().toUpperCase());
			}
		}
		in.close();
		if (entry != null) entry[3] = sequence.toString();
		database = entries;
		return database;
	}
}
