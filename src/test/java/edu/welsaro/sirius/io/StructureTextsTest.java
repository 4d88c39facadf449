package edu.welsaro.sirius.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.sirius.util.IOHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class StructureTextsTest {
	static final String MOL2 = "@<TRIPOS>MOLECULE\nacetate\n 5 4 1 0 0\nSMALL\nNO_CHARGES\n\n@<TRIPOS>ATOM\n"
			+ "      1 C1   0.0000  0.0000  0.0000 C.3   1 ACT1  0.0\n"
			+ "      2 C2   1.5000  0.0000  0.0000 C.2   1 ACT1  0.0\n"
			+ "      3 O1   2.1000  1.0500  0.0000 O.co2 1 ACT1 -0.5\n"
			+ "      4 O2   2.1000 -1.0500  0.0000 O.co2 1 ACT1 -0.5\n"
			+ "      5 CL1 -0.6000  1.6000  0.0000 Cl    1 ACT1  0.0\n"
			+ "@<TRIPOS>BOND\n     1     1     2    1\n     2     2     3    2\n     3     2     4   ar\n     4     1     5    1\n";

	static final String SDF = "formaldehyde\n  hand\n\n"
			+ "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.2000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  2  0  0  0  0\nM  END\n$$$$\ncyanide\n  hand\n\n"
			+ "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    2.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.1500    2.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "   -1.4000    2.0000    0.0000 Na  0  3  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  3  0  0  0  0\n  1  3  1  0  0  0  0\nM  END\n$$$$\n";

	static StructureMap map(Entry e) {
		return ((StructureEntry) e).getStructure().getStructureMap();
	}

	/** The bond orders of a structure as "name-name:order", each bond once. */
	static Vector bonds(StructureMap m) {
		Vector out = new Vector();
		for (int i = 0; i < m.getAtomCount(); i++) {
			Atom a = m.getAtom(i);
			for (Object o : m.getBonds(a)) {
				Bond b = (Bond) o;
				if (b.getAtom(0) == a) out.add(a.name + "-" + b.getAtom(1).name + ":" + b.order);
			}
		}
		return out;
	}

	static File write(String name, String text) throws Exception {
		File dir = Files.createTempDirectory("tables").toFile();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		f.deleteOnExit();
		dir.deleteOnExit();
		return f;
	}

	@Test
	public void openingMol2AndSdFilesLoadsTheirAtomsAndBonds() throws Exception {
		Entry mol2 = EntryFactory.load(write("acetate.mol2", MOL2), -1);
		assertEquals("acetate", mol2.getName());
		assertEquals(5, map(mol2).getAtomCount());
		assertEquals("[C1-C2:1.0, C1-CL1:1.0, C2-O1:2.0, C2-O2:1.5]", bonds(map(mol2)).toString());
		assertEquals(8, map(mol2).getAtom(2).element);

		File sdf = write("two.sdf", SDF);
		StructureMap first = map(EntryFactory.load(sdf, 0));
		assertEquals(2, first.getAtomCount());
		assertEquals("[C1-O2:2.0]", bonds(first).toString());
		Entry second = EntryFactory.load(sdf, 1);
		assertEquals("two$2", second.getName());
		assertEquals(3, map(second).getAtomCount());
		assertEquals("[C1-N2:3.0, C1-Na3:1.0]", bonds(map(second)).toString());
		assertEquals(11, map(second).getAtom(2).element);
		assertEquals(1, map(second).getAtom(2).formalCharge);
		// -1 takes every record, each its own residue
		assertEquals(5, map(EntryFactory.load(sdf, -1)).getAtomCount());
		assertEquals(2, map(EntryFactory.load(sdf, -1)).getResidueCount());
	}

	@Test
	public void mol2TextOfAStructureReadsBackWithItsBondOrders() {
		Structure s = ((StructureEntry) IOHandler.loadMol2FromString(MOL2)).getStructure();
		String text = IOHandler.convertMol2ToString(s, true, null, null);
		StructureMap back = map(IOHandler.loadMol2FromString(text));
		assertEquals(bonds(s.getStructureMap()), bonds(back));
		assertEquals(-1.05, back.getAtom(3).coordinate[1], 1e-4);
	}

	@Test
	public void pdbTextOfAStructureKeepsAtomsAndCoordinates() {
		Structure s = ((StructureEntry) IOHandler.loadMol2FromString(MOL2)).getStructure();
		String pdb = IOHandler.convertStructureToPdb(s, null);
		StructureMap back = map(IOHandler.loadPDBFromString(pdb, -1));
		// a two-letter element (Cl) keeps its name columns
		assertEquals(5, back.getAtomCount());
		for (int i = 0; i < 5; i++) {
			Atom a = s.getStructureMap().getAtom(i), b = back.getAtom(i);
			assertEquals(a.name, b.name);
			assertEquals(a.element, b.element);
			for (int k = 0; k < 3; k++) assertEquals(a.coordinate[k], b.coordinate[k], 1e-3);
		}
		// HETATM bonds travel as CONECT records; a double bond as a repeated pair
		assertEquals("[C1-C2:1.0, C1-CL1:1.0, C2-O1:2.0, C2-O2:1.0]", bonds(back).toString());
	}

	@Test
	public void pdbTextOfAStructureKeepsTheConformationOfEachResidue() {
		String pdb = "HELIX    1   1 ALA A    1  ALA A    2  1\n"
				+ "SHEET    1   A 1 ALA A   3  ALA A   4  0\n"
				+ "TURN     1   1 ALA A   5  ALA A   5\n";
		for (int i = 1; i <= 6; i++) {
			pdb += String.format("ATOM  %5d  CA  ALA A%4d    %4d.000   0.000   0.000  1.00  0.00           C\n", i, i, 4 * i);
		}
		Structure s = ((StructureEntry) IOHandler.loadPDBFromString(pdb + "END\n", -1)).getStructure();
		StructureMap back = map(IOHandler.loadPDBFromString(IOHandler.convertStructureToPdb(s, null), -1));
		String before = "", after = "";
		for (int r = 0; r < 6; r++) {
			before += s.getStructureMap().getResidue(r).getConformationType() + " ";
			after += back.getResidue(r).getConformationType() + " ";
		}
		assertEquals("Helix Helix Strand Strand Turn Coil ", before);
		assertEquals(before, after);
	}

	@Test
	public void pdbHeadersListTheModelRecords() {
		String atom = "ATOM      1  N   GLY A   1       0.000   0.000   0.000  1.00  0.00           N\n";
		assertEquals("[MODEL        1]", IOHandler.readPDBHeaders("MODEL        1\n" + atom + "ENDMDL\nEND\n").toString());
		assertNull(IOHandler.readPDBHeaders(atom + "END\n"));
	}
}
