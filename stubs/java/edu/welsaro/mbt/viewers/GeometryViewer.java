// Stand-in for the structure toolkit's 3D (GL) renderer: a flat Java2D drawing of atoms, bonds and ribbons seen by a camera.
package edu.welsaro.mbt.viewers;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Chain;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.viewables.StructureStyles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Draws every visible atom as a dot and every bond between visible atoms as a line, in the
 * colours of the structure's StructureStyles; selected atoms get a ring, ribbons are thick lines
 * through the alpha atoms. The camera looks along lookAt from an eye point with a simple
 * perspective. Screen axes: x to the right (lookAt x up), y up, z along lookAt.
 */
public class GeometryViewer extends JPanel {

	/** What the viewer shows and who hears of a picked atom. */
	public interface Scene {
		Vector getLoadedStructures();

		void atomPicked(Atom atom);
	}

	private final Scene scene;
	private double[] eye = {0, 0, 20};
	private double[] lookAt = {0, 0, -1};
	private double[] up = {0, 1, 0};
	private double distance = 20;
	private double radius = 10;
	private Color background = Color.black;
	// screen position of each atom drawn last, for picking
	private HashMap projected = new HashMap();

	public GeometryViewer(Scene scene) {
		this.scene = scene;
		setBackground(background);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Atom atom = getAtomAt(e.getX(), e.getY());
				if (atom != null) GeometryViewer.this.scene.atomPicked(atom);
			}
		});
	}

	// --- camera ---

	public double[] getLookAt() {
		return lookAt.clone();
	}

	public double[] getUpVector() {
		return up.clone();
	}

	/** The eye point. */
	public double[] getCameraPosition() {
		return eye.clone();
	}

	/** The point the camera looks at: the viewing distance ahead of the eye along lookAt. */
	public double[] getRotationCenter() {
		return new double[] {eye[0] + distance * lookAt[0], eye[1] + distance * lookAt[1], eye[2] + distance * lookAt[2]};
	}

	/** Puts the eye at position, looking along lookAt with up; the viewing distance is that to center. */
	public void setCamera(double[] position, double[] lookAt, double[] up, double[] center) {
		eye = position.clone();
		this.lookAt = lookAt.clone();
		this.up = up.clone();
		normalize(this.lookAt);
		normalize(this.up);
		distance = Math.sqrt(sq(center[0] - eye[0]) + sq(center[1] - eye[1]) + sq(center[2] - eye[2]));
	}

	/**
	 * Turns the camera by degrees about the screen axis (0 x, 1 y, 2 z) through center; the
	 * scene seems to turn the other way about x and y and the same way about lookAt (z).
	 */
	public void rotate(double[] center, int axis, int degrees) {
		double[] a = axis == 0 ? cross(lookAt, up) : axis == 1 ? up.clone() : scale(lookAt, -1);
		normalize(a);
		double angle = Math.toRadians(degrees);
		double[] e = {eye[0] - center[0], eye[1] - center[1], eye[2] - center[2]};
		e = turn(e, a, angle);
		eye = new double[] {center[0] + e[0], center[1] + e[1], center[2] + e[2]};
		lookAt = turn(lookAt, a, angle);
		up = turn(up, a, angle);
		normalize(lookAt);
		normalize(up);
		repaint();
	}

	/** Moves the scene by amount (Angstrom) along the screen axis (0 x, 1 y, 2 z). */
	public void translate(int axis, int amount) {
		double[] a = axis == 0 ? cross(lookAt, up) : axis == 1 ? up.clone() : lookAt.clone();
		normalize(a);
		for (int i = 0; i < 3; i++) eye[i] -= amount * a[i];
		repaint();
	}

	/** rgb in 0..1 */
	public void setBackgroundColor(float[] rgb) {
		background = new Color(rgb[0], rgb[1], rgb[2]);
		setBackground(background);
	}

	public Color getBackgroundColor() {
		return background;
	}

	public void updateView() {
		repaint();
	}

	/** Looks down -z at the centre of all loaded atoms, from far enough to see them all. */
	public void resetCamera() {
		double[] center = new double[3];
		int count = 0;
		Vector structures = scene.getLoadedStructures();
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			for (int i = 0; i < map.getAtomCount(); i++) {
				double[] c = map.getAtom(i).coordinate;
				for (int k = 0; k < 3; k++) center[k] += c[k];
				count++;
			}
		}
		if (count > 0) for (int k = 0; k < 3; k++) center[k] /= count;
		radius = 2;
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			for (int i = 0; i < map.getAtomCount(); i++) {
				double[] c = map.getAtom(i).coordinate;
				double d = Math.sqrt(sq(c[0] - center[0]) + sq(c[1] - center[1]) + sq(c[2] - center[2]));
				radius = Math.max(radius, d + 2);
			}
		}
		distance = 4 * radius;
		lookAt = new double[] {0, 0, -1};
		up = new double[] {0, 1, 0};
		eye = new double[] {center[0], center[1], center[2] + distance};
	}

	// --- drawing ---

	/** Screen x, y, depth along lookAt and the perspective factor of a point, or null behind the eye. */
	private double[] project(double[] p) {
		double[] d = {p[0] - eye[0], p[1] - eye[1], p[2] - eye[2]};
		double depth = dot(d, lookAt);
		if (depth < 0.1) return null;
		double[] right = cross(lookAt, up);
		normalize(right);
		double f = distance / depth * Math.min(getWidth(), getHeight()) / (2.2 * radius);
		return new double[] {getWidth() / 2.0 + dot(d, right) * f, getHeight() / 2.0 - dot(d, up) * f, depth, f};
	}

	private static double atomRadius(Atom a, short style) {
		if (style == 3) return a.element == 1 ? 1.2 : a.element == 6 ? 1.7 : a.element == 7 ? 1.55 : a.element == 8 ? 1.52 : 1.8;
		return style == 2 ? 0.4 : style == 1 ? 0.25 : 0;
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean light = (background.getRed() + background.getGreen() + background.getBlue()) > 382;
		Color mark = light ? new Color(200, 0, 200) : Color.yellow;
		HashMap screen = new HashMap();
		// each item: {depth, shape, colour, stroke or null to fill}; drawn far to near
		ArrayList items = new ArrayList();
		Vector structures = scene.getLoadedStructures();
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			StructureStyles styles = map.getStructureStyles();
			for (int i = 0; i < map.getAtomCount(); i++) {
				Atom a = map.getAtom(i);
				if (!styles.isVisible(a)) continue;
				double[] p = project(a.coordinate);
				if (p == null) continue;
				screen.put(a, p);
				double r = Math.max(2, atomRadius(a, styles.getRenderingStyle(a)) * p[3]);
				Double depth = Double.valueOf(p[2]);
				items.add(new Object[] {depth, new Ellipse2D.Double(p[0] - r, p[1] - r, 2 * r, 2 * r), styles.getAtomColor(a), null});
				if (styles.isSelected(a)) {
					items.add(new Object[] {depth, new Ellipse2D.Double(p[0] - r - 2, p[1] - r - 2, 2 * r + 4, 2 * r + 4), mark, new BasicStroke(1.5f)});
				}
			}
			HashSet drawn = new HashSet();
			for (int i = 0; i < map.getAtomCount(); i++) {
				Vector bonds = map.getBonds(map.getAtom(i));
				for (int j = 0; bonds != null && j < bonds.size(); j++) {
					Bond b = (Bond)bonds.get(j);
					if (!drawn.add(b)) continue;
					Atom a0 = b.getAtom(0), a1 = b.getAtom(1);
					double[] p0 = (double[])screen.get(a0), p1 = (double[])screen.get(a1);
					if (p0 == null || p1 == null) continue;
					short style = (short)Math.max(styles.getRenderingStyle(a0), styles.getRenderingStyle(a1));
					float w = (float)Math.max(1, style == 0 ? 1 : 0.25 * (p0[3] + p1[3]) / 2);
					BasicStroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
					double mx = (p0[0] + p1[0]) / 2, my = (p0[1] + p1[1]) / 2;
					Double depth = Double.valueOf((p0[2] + p1[2]) / 2 + 0.01);
					items.add(new Object[] {depth, new Line2D.Double(p0[0], p0[1], mx, my), styles.getAtomColor(a0), stroke});
					items.add(new Object[] {depth, new Line2D.Double(mx, my, p1[0], p1[1]), styles.getAtomColor(a1), stroke});
				}
			}
			addRibbons(map, styles, items);
		}
		projected = screen;
		Collections.sort(items, new Comparator() {
			public int compare(Object x, Object y) {
				return Double.compare((Double)((Object[])y)[0], (Double)((Object[])x)[0]);
			}
		});
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[])items.get(i);
			g.setColor((Color)item[2]);
			if (item[3] == null) {
				g.fill((Shape)item[1]);
			} else {
				g.setStroke((Stroke)item[3]);
				g.draw((Shape)item[1]);
			}
		}
	}

	/** One piece per ribbon residue, from the midpoint before its alpha atom to the midpoint after. */
	private void addRibbons(StructureMap map, StructureStyles styles, ArrayList items) {
		for (int c = 0; c < map.getChainCount(); c++) {
			Chain chain = map.getChain(c);
			for (int i = 0; i < chain.getResidueCount(); i++) {
				Residue r = chain.getResidue(i);
				float[] ribbon = styles.getRibbon(r);
				if (ribbon == null || r.getAlphaAtom() == null) continue;
				double[] p = project(r.getAlphaAtom().coordinate);
				if (p == null) continue;
				double[] before = neighbour(chain, i - 1, styles), after = neighbour(chain, i + 1, styles);
				if (before == null && after == null) continue;
				Path2D.Double path = new Path2D.Double();
				if (before != null) path.moveTo((before[0] + p[0]) / 2, (before[1] + p[1]) / 2);
				else path.moveTo(p[0], p[1]);
				double ex = after != null ? (after[0] + p[0]) / 2 : p[0];
				double ey = after != null ? (after[1] + p[1]) / 2 : p[1];
				if (ribbon[1] == 1) path.quadTo(p[0], p[1], ex, ey);
				else {
					path.lineTo(p[0], p[1]);
					path.lineTo(ex, ey);
				}
				items.add(new Object[] {Double.valueOf(p[2] + 0.02), path, styles.getRibbonColor(r),
						new BasicStroke((float)Math.max(2, ribbon[0] * p[3]), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)});
			}
		}
	}

	private double[] neighbour(Chain chain, int i, StructureStyles styles) {
		if (i < 0 || i >= chain.getResidueCount()) return null;
		Residue r = chain.getResidue(i);
		if (styles.getRibbon(r) == null || r.getAlphaAtom() == null) return null;
		return project(r.getAlphaAtom().coordinate);
	}

	/** The drawn atom nearest to a screen point, within 12 pixels, or null. */
	public Atom getAtomAt(int x, int y) {
		Atom best = null;
		double bestDistance = 144;
		for (Object key : projected.keySet()) {
			double[] p = (double[])projected.get(key);
			double d = sq(p[0] - x) + sq(p[1] - y);
			if (d < bestDistance) {
				bestDistance = d;
				best = (Atom)key;
			}
		}
		return best;
	}

	/** The drawn bond nearest to a screen point, within 6 pixels of its line, or null. */
	public Bond getBondAt(int x, int y) {
		Bond best = null;
		double bestDistance = 36;
		Vector structures = scene.getLoadedStructures();
		for (int s = 0; s < structures.size(); s++) {
			StructureMap map = ((Structure)structures.get(s)).getStructureMap();
			for (int i = 0; i < map.getAtomCount(); i++) {
				Vector bonds = map.getBonds(map.getAtom(i));
				for (int j = 0; j < bonds.size(); j++) {
					Bond b = (Bond)bonds.get(j);
					double[] p0 = (double[])projected.get(b.getAtom(0)), p1 = (double[])projected.get(b.getAtom(1));
					if (p0 == null || p1 == null) continue;
					double d = Line2D.ptSegDistSq(p0[0], p0[1], p1[0], p1[1], x, y);
					if (d < bestDistance) {
						bestDistance = d;
						best = b;
					}
				}
			}
		}
		return best;
	}

	/** Turns the camera to look along look with the given up, about the point it looks at. */
	public void setOrientation(double[] look, double[] upVector) {
		double[] center = {eye[0] + lookAt[0] * distance, eye[1] + lookAt[1] * distance, eye[2] + lookAt[2] * distance};
		double[] l = look.clone();
		normalize(l);
		double d = dot(upVector, l);
		double[] u = {upVector[0] - d * l[0], upVector[1] - d * l[1], upVector[2] - d * l[2]};
		if (dot(l, l) == 0 || dot(u, u) < 1e-12) return;
		normalize(u);
		lookAt = l;
		up = u;
		eye = new double[] {center[0] - lookAt[0] * distance, center[1] - lookAt[1] * distance, center[2] - lookAt[2] * distance};
	}

	// --- vector helpers ---

	private static double sq(double v) {
		return v * v;
	}

	private static double dot(double[] a, double[] b) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
	}

	private static double[] scale(double[] a, double f) {
		return new double[] {a[0]*f, a[1]*f, a[2]*f};
	}

	private static void normalize(double[] a) {
		double l = Math.sqrt(dot(a, a));
		if (l > 0) for (int i = 0; i < 3; i++) a[i] /= l;
	}

	/** v turned by angle (radians) about the unit axis k, right-handed. */
	private static double[] turn(double[] v, double[] k, double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double[] kv = cross(k, v);
		double kd = dot(k, v) * (1 - cos);
		return new double[] {v[0]*cos + kv[0]*sin + k[0]*kd, v[1]*cos + kv[1]*sin + k[1]*kd, v[2]*cos + kv[2]*sin + k[2]*kd};
	}
}
