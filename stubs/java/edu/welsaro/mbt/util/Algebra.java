// Stand-in for the structure toolkit: 3-vector arithmetic.
package edu.welsaro.mbt.util;

public class Algebra {
	public static double distance(double[] a, double[] b) {
		double x = a[0] - b[0];
		double y = a[1] - b[1];
		double z = a[2] - b[2];
		return Math.sqrt(x * x + y * y + z * z);
	}

	public static double dotProduct(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double vectorLength(double[] v) {
		return Math.sqrt(dotProduct(v, v));
	}

	public static double[] crossProduct(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
				a[0] * b[1] - a[1] * b[0] };
	}

	/**
	 * Scales the vector to length 1 in place; a zero vector is left as it is.
	 */
	public static void normalizeVector(double[] v) {
		double length = vectorLength(v);
		if (length > 0) {
			v[0] /= length;
			v[1] /= length;
			v[2] /= length;
		}
	}

	/**
	 * Multiplies the vector by a factor in place.
	 */
	public static void scalarMultiply(double[] v, double factor) {
		v[0] *= factor;
		v[1] *= factor;
		v[2] *= factor;
	}
}
