// Stand-in for the structure toolkit's renderer helpers: plane normals and angles of bond geometry.
package edu.welsaro.mbt.viewers.GLViewerImpl;

public class BondGeometryUtils {
	/**
	 * Unit normal of the plane through three points, taken at p2: (p1 - p2) x (p3 - p2).
	 * Collinear points give the zero vector.
	 */
	public static double[] getNormalVector(double[] p1, double[] p2, double[] p3) {
		double[] a = {p1[0] - p2[0], p1[1] - p2[1], p1[2] - p2[2]};
		double[] b = {p3[0] - p2[0], p3[1] - p2[1], p3[2] - p2[2]};
		double[] n = {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
		double length = Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
		if (length > 0) {
			n[0] /= length;
			n[1] /= length;
			n[2] /= length;
		}
		return n;
	}

	/** Angle in radians between normal and the vector from "from" to "to". */
	public static double getVectorAngle(double[] normal, double[] from, double[] to) {
		double[] v = {to[0] - from[0], to[1] - from[1], to[2] - from[2]};
		double dot = normal[0]*v[0] + normal[1]*v[1] + normal[2]*v[2];
		double lengths = Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2])
				* Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
		double cos = Math.max(-1.0, Math.min(1.0, dot / lengths));
		return Math.acos(cos);
	}
}
