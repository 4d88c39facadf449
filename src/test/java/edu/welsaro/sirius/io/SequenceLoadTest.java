package edu.welsaro.sirius.io;

import static org.junit.Assert.assertEquals;

import edu.welsaro.mbt.Sequence;
import edu.welsaro.sirius.viewers.SequenceViewerImpl.Cell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceLoadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// lower-case residues
	static final String FASTA = ">seq1 first\nacdefghikl\nMNPQ\n>seq2\nACDEF-HIKL\nMN-Q\n>seq3\nAC-EFGHIKL\nMNPQ\n";

	// lower-case residues, and conservation lines shorter than the line before them
	static final String ALN = "CLUSTAL W (1.83) multiple sequence alignment\n\n"
			+ "seq1      acdefghikl\nseq2      ACDEF-HIKL\nseq3      AC-EFGHIKL\n          ** **\n\n"
			+ "seq1      MNPQ\nseq2      MN-Q\nseq3      MNPQ\n          ** *\n";

	static final String MSF = "PileUp\n\n   MSF: 14  Type: P    Check:  1234   ..\n\n"
			+ " Name: seq1  Len: 14  Check: 1111  Weight: 1.00\n"
			+ " Name: seq2  Len: 14  Check: 2222  Weight: 1.00\n"
			+ " Name: seq3  Len: 14  Check: 3333  Weight: 1.00\n\n//\n\n"
			+ "           1                     14\n"
			+ "seq1       ACDEFGHIKL MNPQ\nseq2       ACDEF.HIKL MN~Q\nseq3       AC~EFGHIKL MNPQ\n";

	static List<String> rows(SequenceEntry entry) {
		List<String> rows = new ArrayList<String>();
		for (Object o : entry.getSequences()) {
			StringBuilder row = new StringBuilder(((Sequence) o).getName()).append(' ');
			for (Cell c : ((Sequence) o).getCells()) {
				row.append(c.symbol);
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** How many of this process's open files are the given file (listed on Linux only). */
	static int openHandles(File file) throws Exception {
		File[] fds = new File("/proc/self/fd").listFiles();
		int n = 0;
		for (int i = 0; fds != null && i < fds.length; i++) {
			try {
				if (Files.readSymbolicLink(fds[i].toPath()).equals(file.getCanonicalFile().toPath())) {
					n++;
				}
			} catch (IOException e) {
				// closed while listed
			}
		}
		return n;
	}

	SequenceEntry open(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes());
		return (SequenceEntry) EntryFactory.load(file, -1);
	}

	@Test
	public void fastaClustalAndMsfOpenIntoTheSameRows() throws Exception {
		List<String> expected = new ArrayList<String>();
		expected.add("seq1 ACDEFGHIKLMNPQ");
		expected.add("seq2 ACDEF-HIKLMN-Q");
		expected.add("seq3 AC-EFGHIKLMNPQ");
		String[][] files = {{"a.fasta", FASTA}, {"a.aln", ALN}, {"a.msf", MSF}};
		for (String[] f : files) {
			SequenceEntry entry = open(f[0], f[1]);
			assertEquals(f[0], expected, rows(entry));
			assertEquals(2, entry.TYPE);
			// named after the file alone, not its folder
			assertEquals(f[0], "a", entry.getName());
			Cell[] cells = ((Sequence) entry.getSequences().get(1)).getCells();
			// residues are numbered over the non-gap cells
			assertEquals(f[0], 5, cells[4].residueId);
			assertEquals(f[0], 6, cells[6].residueId);
			assertEquals(f[0], 12, cells[13].residueId);
			// the string form takes the file's URL too, and neither load leaves the file open
			File file = new File(folder.getRoot(), f[0]);
			assertEquals(f[0], expected, rows((SequenceEntry) EntryFactory.load(file.toURI().toURL().toString(), -1)));
			assertEquals(f[0], 0, openHandles(file));
		}
	}
}
