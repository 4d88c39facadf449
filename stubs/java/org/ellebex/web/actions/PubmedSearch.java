// Stand-in for the server's PubMed service: a keyword match over the stand-in's own small set of citation records (citations.txt).
package org.ellebex.web.actions;

import edu.welsaro.sirius.dialogs.TableImpl.DataBlock;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A record matches when every word of the query occurs, in any case, in its author, year,
 * journal or title. Matches come back in the records' order as DataBlocks with id, author, year,
 * journal and title.
 */
public class PubmedSearch
{
	/** records as {id, author, year, journal, title} */
	private static List records;

	public static DataSet search(String keywords) throws IOException {
		String[] words = keywords.toUpperCase().trim().split("\\s+");
		List all = getRecords();
		DataSet result = new DataSet();
		for (int i = 0; i < all.size(); i++) {
			String[] record = (String[])all.get(i);
			String text = (record[1] + " " + record[2] + " " + record[3] + " " + record[4]).toUpperCase();
			boolean match = words.length > 0 && words[0].length() > 0;
			for (int j = 0; j < words.length && match; j++) {
				if (text.indexOf(words[j]) < 0) match = false;
			}
			if (!match) continue;
			DataBlock block = new DataBlock(record[0]);
			block.setAuthor(record[1]);
			block.setYear(record[2]);
			block.setJournal(record[3]);
			block.setTitle(record[4]);
			result.addData(block);
		}
		return result;
	}

	private static synchronized List getRecords() throws IOException {
		if (records != null) return records;
		List list = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(PubmedSearch.class.getResourceAsStream("citations.txt"), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("#") || line.trim().length() == 0) continue;
			list.add(line.split("\t", 5));
		}
		in.close();
		records = list;
		return records;
	}
}
