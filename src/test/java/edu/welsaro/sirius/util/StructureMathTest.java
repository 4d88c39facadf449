/*
 * Builds small PDB texts in memory, loads them with PdbEntryLoader, and checks StructureMath:
 * superposition and RMSD, the atoms moved by a torsion turn, ring membership, bond-order
 * assignment and moving a structure between two camera frames. The helper carbons gives six
 * carbons as an open chain or a ring, joined by explicit CONECT records. The helper atoms lists a
 * structure's atoms in map order, which is the order in which rmsd pairs them.
 */
package edu.welsaro.sirius.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.util.Algebra;
import edu.welsaro.sirius.io.PdbEntryLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

public class StructureMathTest {
	private static String atom(String record, int n, String name, String compound, double[] xyz) {
		// Fixed columns: record name padded to 6, serial in 5, atom and compound names, chain A,
		// residue 1, then three coordinates of width 8 with 3 decimals. Locale.ROOT keeps the
		// decimal point a dot.
		return String.format(Locale.ROOT, "%-6s%5d  %-3s %3s A   1    %8.3f%8.3f%8.3f\n", record, n, name,
				compound, xyz[0], xyz[1], xyz[2]);
	}

	private static Structure load(String pdb) {
		return new PdbEntryLoader().loadStructure(new BufferedInputStream(new ByteArrayInputStream(pdb.getBytes())), -1);
	}

	/** Six carbons bonded in a row (hexane, a zigzag) or closed into a ring (benzene). */
	private static Structure carbons(boolean ring) {
		StringBuilder pdb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// In the ring, atoms sit at 60 degree steps on a radius of 1.39, so neighbours are
			// also 1.39 apart. In the chain, x steps by 1.25, y alternates between 0 and 0.4, and
			// z climbs by 0.1.
			double[] xyz = ring ? new double[] { 1.39 * Math.cos(i * Math.PI / 3), 1.39 * Math.sin(i * Math.PI / 3), 0 }
					: new double[] { 1.25 * i, 0.4 * (i % 2), 0.1 * i };
			pdb.append(atom("HETATM", i + 1, "C" + (i + 1), ring ? "BNZ" : "HEX", xyz));
		}
		for (int i = 1; i <= 6; i++) {
			// Atom i lists its predecessor (i + 4) % 6 + 1 and its successor i % 6 + 1. For i = 1
			// these are 6 and 2; for i = 6 they are 5 and 1. The chain drops both of those to
			// leave its ends open.
			pdb.append(String.format("CONECT%5d", i));
			if (i > 1 || ring) {
				pdb.append(String.format("%5d", (i + 4) % 6 + 1));
			}
			if (i < 6 || ring) {
				pdb.append(String.format("%5d", i % 6 + 1));
			}
			pdb.append("\n");
		}
		return load(pdb + "END\n");
	}

	private static Vector atoms(Structure s) {
		Vector v = new Vector();
		for (int i = 0; i < s.getStructureMap().getAtomCount(); i++) {
			v.add(s.getStructureMap().getAtom(i));
		}
		return v;
	}

	private static double distance(Atom a, Atom b) {
		return Algebra.distance(a.coordinate, b.coordinate);
	}

	@Test
	public void superimposeBringsATurnedAndMovedCopyBack() {
		Structure s1 = carbons(false);
		Structure s2 = carbons(false);
		Vector atoms1 = atoms(s1);
		Vector atoms2 = atoms(s2);
		// a quarter turn about z through (1, 1, 0), then a move by (5, -3, 2)
		for (int i = 0; i < atoms2.size(); i++) {
			double[] c = ((Atom) atoms2.get(i)).coordinate;
			double x = c[0] - 1;
			c[0] = -(c[1] - 1) + 6;
			c[1] = x - 2;
			c[2] += 2;
		}
		// Before the superposition, the copies must be well apart.
		assertTrue(StructureMath.rmsd(atoms1, atoms2) > 1);

		StructureMath.superimpose(s1, atoms1, s2, atoms2);

		assertEquals(0, StructureMath.rmsd(atoms1, atoms2), 1e-9);
	}

	@Test
	public void getRmsdPairsTheAtomsInOrderAndAveragesOverThem() {
		Structure s1 = carbons(false);
		Structure s2 = carbons(false);
		// Two identical copies give an RMSD of exactly 0.
		assertEquals(0, StructureMath.getRMSD(s1, s2), 1e-12);

		// one of six atoms 2 A off: sqrt(2 * 2 / 6)
		s2.getStructureMap().getAtom(2).coordinate[2] += 2;
		assertEquals(Math.sqrt(4.0 / 6), StructureMath.getRMSD(s1, s2), 1e-9);
		// The Vector-based rmsd gives exactly the same value as getRMSD on the structures.
		assertEquals(StructureMath.rmsd(atoms(s1), atoms(s2)), StructureMath.getRMSD(s1, s2), 0);

		Vector five = atoms(s1);
		five.remove(0);
		// Lists of unequal length, 5 against 6, give -1.
		assertEquals(-1, StructureMath.rmsd(five, atoms(s2)), 0);
	}

	@Test
	public void torsionTurnMovesOneSideAndKeepsTheBonds() {
		Structure s = carbons(false);
		StructureMap map = s.getStructureMap();
		Atom c3 = map.getAtom(2);
		Atom c4 = map.getAtom(3);
		Bond bond = null;
		// Picks the bond of C3 whose other end is C4.
		for (Object b : map.getBonds(c3)) {
			if (((Bond) b).getAtom(0) == c4 || ((Bond) b).getAtom(1) == c4) {
				bond = (Bond) b;
			}
		}
		Vector moving = StructureMath.getRotatedAtoms(map, bond, c4);
		// The moving side is C4 and everything beyond it, listed as C4, C5, C6.
		assertEquals(Arrays.asList(c4, map.getAtom(4), map.getAtom(5)), moving);

		double[][] before = new double[6][];
		for (int i = 0; i < 6; i++) {
			before[i] = map.getAtom(i).coordinate.clone();
		}
		double c4c5 = distance(c4, map.getAtom(4));
		// The axis runs from C3 to C4, and the turn is about C3.
		double[] axis = { c4.coordinate[0] - c3.coordinate[0], c4.coordinate[1] - c3.coordinate[1],
				c4.coordinate[2] - c3.coordinate[2] };
		StructureMath.rotateStructure(axis, c3, 120, moving);

		// C1 to C3 are not in the moving list, and C4 lies on the axis, so none of the first four
		// atoms move.
		for (int i = 0; i < 4; i++) {
			assertEquals(0, Algebra.distance(before[i], map.getAtom(i).coordinate), 1e-9);
		}
		// C5 and C6 are off the axis, so the turn carries them more than 1 away.
		assertTrue(Algebra.distance(before[4], map.getAtom(4).coordinate) > 1);
		assertTrue(Algebra.distance(before[5], map.getAtom(5).coordinate) > 1);
		// A rigid turn keeps the C4-C5 bond length.
		assertEquals(c4c5, distance(c4, map.getAtom(4)), 1e-9);

		// a bond inside a ring has no free side
		StructureMap ring = carbons(true).getStructureMap();
		Bond ringBond = (Bond) ring.getBonds(ring.getAtom(0)).get(0);
		assertNull(StructureMath.getRotatedAtoms(ring, ringBond, ringBond.getAtom(1)));
	}

	@Test
	public void benzeneCarbonsAreInASixRingAndHexaneCarbonsAreNot() {
		StructureMap benzene = carbons(true).getStructureMap();
		StructureMap hexane = carbons(false).getStructureMap();
		for (int i = 0; i < 6; i++) {
			// Ring membership is checked for an exact size: each benzene carbon is in a 6-ring and
			// not a 5-ring, and no hexane carbon is in any 6-ring.
			assertTrue(StructureMath.inRing(benzene.getAtom(i), 6));
			assertFalse(StructureMath.inRing(benzene.getAtom(i), 5));
			assertFalse(StructureMath.inRing(hexane.getAtom(i), 6));
		}
	}

	@Test
	public void updateBondOrdersGivesTheAminoAcidItsCarbonylDoubleBond() {
		// An alanine's heavy atoms plus OXT, with no CONECT records, so the five bonds counted
		// below come from the loader.
		String[] names = { "N", "CA", "C", "O", "CB", "OXT" };
		double[][] xyz = { { -0.677, -1.230, -0.491 }, { -0.001, 0.064, -0.491 }, { 1.499, -0.110, -0.491 },
				{ 2.030, -1.227, -0.502 }, { -0.509, 0.856, 0.727 }, { 2.250, 0.974, -0.480 } };
		StringBuilder pdb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			pdb.append(atom("ATOM", i + 1, names[i], "ALA", xyz[i]));
		}
		Structure s = load(pdb + "END\n");
		StructureMap map = s.getStructureMap();
		Vector bonds = new Vector();
		for (int i = 0; i < map.getAtomCount(); i++) {
			for (Object b : map.getBonds(map.getAtom(i))) {
				if (!bonds.contains(b)) {
					bonds.add(b);
					((Bond) b).setOrderOnly(3.0f);
				}
			}
		}
		assertEquals(5, bonds.size());

		StructureMath.updateBondOrders(s);

		for (Object o : bonds) {
			Bond b = (Bond) o;
			// The C=O bond may be stored with either end first.
			boolean carbonyl = b.getAtom(0).name.equals("C") && b.getAtom(1).name.equals("O")
					|| b.getAtom(0).name.equals("O") && b.getAtom(1).name.equals("C");
			assertEquals(b.getAtom(0).name + "-" + b.getAtom(1).name, carbonyl ? 2.0f : 1.0f, b.order, 0);
		}
	}

	/** A frame with up along y. */
	private static Location frame(double[] lookAt, double[] position) {
		// Both vectors are cloned because c2.coordinate is passed as a position, and
		// transformStructure then changes that same array.
		return new Location(lookAt.clone(), new double[] { 0, 1, 0 }, position.clone());
	}

	@Test
	public void framesMoveFromStartToTargetWhetherOrNotTheLookAtVectorsMatch() {
		double[] x = { 1, 0, 0 };
		double[] target = { 3, 0, 0 };
		// One look-at matches the target frame's and one points along z instead.
		double[][] lookAts = { x, { 0, 0, 1 } };
		for (int k = 0; k < lookAts.length; k++) {
			Structure s = carbons(false);
			Atom c1 = s.getStructureMap().getAtom(0);
			Atom c2 = s.getStructureMap().getAtom(1);
			double c1c2 = distance(c1, c2);
			// The point is computed before the structure moves, from C2's coordinate, which is the
			// start frame's position, so it should land on the target.
			double[] point = StructureMath.transformPoint(frame(lookAts[k], c2.coordinate), frame(x, target),
					c2.coordinate);
			StructureMath.transformStructure(frame(lookAts[k], c2.coordinate), frame(x, target), s);

			assertEquals(0, Algebra.distance(target, point), 1e-9);
			assertEquals(0, Algebra.distance(target, c2.coordinate), 1e-9);
			// The move is rigid, so the C1-C2 distance is kept.
			assertEquals(c1c2, distance(c1, c2), 1e-9);
		}
	}
}
