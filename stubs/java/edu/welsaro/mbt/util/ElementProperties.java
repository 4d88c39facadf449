// Stand-in for the structure toolkit: valencies and covalent radii of the elements.
package edu.welsaro.mbt.util;

import edu.welsaro.mbt.Atom;
import edu.welsaro.sirius.util.VectorSet;

import java.util.HashMap;

public class ElementProperties {
	// element -> allowed valencies, ascending
	private static final HashMap valencies = new HashMap();
	// element -> covalent radius in Angstrom
	private static final HashMap radii = new HashMap();

	static {
		valencies.put(Short.valueOf((short) 1), new int[] { 1 });
		valencies.put(Short.valueOf((short) 5), new int[] { 3 });
		valencies.put(Short.valueOf((short) 6), new int[] { 4 });
		valencies.put(Short.valueOf((short) 7), new int[] { 3 });
		valencies.put(Short.valueOf((short) 8), new int[] { 2 });
		valencies.put(Short.valueOf((short) 9), new int[] { 1 });
		valencies.put(Short.valueOf((short) 14), new int[] { 4 });
		valencies.put(Short.valueOf((short) 15), new int[] { 3, 5 });
		valencies.put(Short.valueOf((short) 16), new int[] { 2, 4, 6 });
		valencies.put(Short.valueOf((short) 17), new int[] { 1 });
		valencies.put(Short.valueOf((short) 34), new int[] { 2, 4, 6 });
		valencies.put(Short.valueOf((short) 35), new int[] { 1 });
		valencies.put(Short.valueOf((short) 53), new int[] { 1 });

		double[][] r = { { 1, 0.31 }, { 5, 0.84 }, { 6, 0.76 }, { 7, 0.71 }, { 8, 0.66 },
				{ 9, 0.57 }, { 11, 1.66 }, { 12, 1.41 }, { 14, 1.11 }, { 15, 1.07 },
				{ 16, 1.05 }, { 17, 1.02 }, { 19, 2.03 }, { 20, 1.76 }, { 25, 1.39 },
				{ 26, 1.32 }, { 27, 1.26 }, { 28, 1.24 }, { 29, 1.32 }, { 30, 1.22 },
				{ 34, 1.20 }, { 35, 1.20 }, { 53, 1.39 } };
		for (int i = 0; i < r.length; i++) {
			radii.put(Short.valueOf((short) r[i][0]), Double.valueOf(r[i][1]));
		}
	}

	/**
	 * The valencies an element can take, ascending, or null when none are known.
	 */
	public static int[] getElementValency(short element) {
		return (int[]) valencies.get(Short.valueOf(element));
	}

	/**
	 * The length of a single bond between two elements: the sum of their covalent radii
	 * (an element with no known radius counts 0.75 Angstrom).
	 */
	public static double getBondLength(short element1, short element2) {
		return radius(element1) + radius(element2);
	}

	private static double radius(short element) {
		Double r = (Double) radii.get(Short.valueOf(element));
		return r == null ? 0.75 : r.doubleValue();
	}

	/**
	 * The bond directions of the atom's hybridization (SP linear, SP2 trigonal, else tetrahedral),
	 * in VectorSet's local frame: vector 1 along the bond to the first neighbour, vector 2 in the
	 * neighbours' plane, then (tetrahedral) vector 3 on the normal's side and vector 4 opposite.
	 */
	public static VectorSet getBondGeometry(Atom atom) {
		if (atom.hybridization == Atom.SP) {
			return new VectorSet(new double[][] { { 1, 0, 0 }, { -1, 0, 0 } });
		}
		if (atom.hybridization == Atom.SP2) {
			double s = Math.sqrt(3) / 2;
			return new VectorSet(new double[][] { { 1, 0, 0 }, { -0.5, s, 0 }, { -0.5, -s, 0 } });
		}
		double c = -1.0 / 3, s = Math.sqrt(8.0 / 9);
		return new VectorSet(new double[][] { { 1, 0, 0 }, { c, s, 0 },
				{ c, -s / 2, Math.sqrt(2.0 / 3) }, { c, -s / 2, -Math.sqrt(2.0 / 3) } });
	}
}
