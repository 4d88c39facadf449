package edu.welsaro.sirius.util;

/**
 * The bond directions of one hybridization around an atom (ElementProperties.getBondGeometry).
 * The template is given in a local frame: component 0 along the bond to the atom's first
 * neighbour, component 1 in the plane of the first neighbours, component 2 along the plane's
 * normal. Vector 1 is the bond to the first neighbour, the next vectors are the other bond
 * slots, so a caller that has n bonds takes the free slots from n + 1 on.
 */
public class VectorSet {
	private final double[][] template;
	private double[][] vectors;

	/**
	 * @param template directions in the local frame, vector 1 first
	 */
	public VectorSet(double[][] template) {
		this.template = template;
		this.vectors = template;
	}

	/**
	 * Places the template on an atom: bond gives the direction to the first neighbour, normal
	 * the normal of the neighbours' plane (only its part perpendicular to bond is used; when it
	 * has none, as for neighbours on one line, any direction perpendicular to bond). The
	 * vectors are directions, so they do not depend on origin, the atom they start from.
	 */
	public void transformVectorSet(double[] origin, double[] normal, double[] bond) {
		double[] e1 = unit(bond);
		double d = dot(normal, e1);
		double[] e3 = unit(new double[] {normal[0] - d*e1[0], normal[1] - d*e1[1], normal[2] - d*e1[2]});
		if (dot(e3, e3) == 0) e3 = unit(Math.abs(e1[0]) < 0.9 ? new double[] {0, e1[2], -e1[1]} : new double[] {-e1[2], 0, e1[0]});
		double[] e2 = {e3[1]*e1[2] - e3[2]*e1[1], e3[2]*e1[0] - e3[0]*e1[2], e3[0]*e1[1] - e3[1]*e1[0]};
		vectors = new double[template.length][];
		for (int i = 0; i < template.length; i++) {
			double[] t = template[i];
			vectors[i] = new double[] {
				t[0]*e1[0] + t[1]*e2[0] + t[2]*e3[0],
				t[0]*e1[1] + t[1]*e2[1] + t[2]*e3[1],
				t[0]*e1[2] + t[1]*e2[2] + t[2]*e3[2]};
		}
	}

	/** Direction number n, counting from 1 (the bond to the first neighbour). */
	public double[] getVector(int n) {
		return vectors[n - 1];
	}

	private static double dot(double[] a, double[] b) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}

	private static double[] unit(double[] v) {
		double length = Math.sqrt(dot(v, v));
		if (length == 0) return new double[3];
		return new double[] {v[0]/length, v[1]/length, v[2]/length};
	}
}
