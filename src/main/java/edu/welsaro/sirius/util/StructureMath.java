package edu.welsaro.sirius.util;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Bond;
import edu.welsaro.mbt.Residue;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.mbt.util.Algebra;
import edu.welsaro.mbt.util.ElementProperties;
import edu.welsaro.mbt.util.Status;
import edu.welsaro.mbt.viewers.GLViewerImpl.BondGeometryUtils;
import edu.welsaro.sirius.viewers.StructureViewer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Different math functions for structure manipulations
 */
public class StructureMath {
    private static HashMap pka = ProteinProperties.getPKATable();
    private static HashMap dna = DNAProperties.getPKATable();

    private static double[] transform = new double[16];

    private static double[] vectorFromOrigin = new double[3];

    /**
     * Transforms structure by applying translation and rotation matrices.
     * @param start coordinates of the beginning of the structure.
     * @param target coordinates of where the structure will be.
     * @param structure structure to be transformed.
     */
    public static final void transformStructure(Location start,
                                                Location target,
                                                Structure structure) {
        // The four vectors are normalized in place, which also alters the caller's Location
        // objects. The equality tests below compare these normalized values.
        Algebra.normalizeVector(start.lookAt);
        Algebra.normalizeVector(start.up);
        Algebra.normalizeVector(target.lookAt);
        Algebra.normalizeVector(target.up);

        boolean lv = start.equalLookAtVectors(target);
        boolean uv = start.equalUpVectors(target);
        boolean p = start.equalPositions(target);

        // Nothing moves only when look-at, up and position all match.
        if(lv && uv && p) {
            return;
        }

        double dx2 = target.position[0];
        double dy2 = target.position[1];
        double dz2 = target.position[2];

        // Rotations act about the origin, so atoms are shifted by -start.position before turning
        // and by +target.position after.
        double dx = -start.position[0];
        double dy = -start.position[1];
        double dz = -start.position[2];

        double[][] matrix;
        StructureMap structureMap;
        Atom a;

        if(!lv) {
            matrix = getRotationMatrix(start.lookAt, target.lookAt);

            structureMap = structure.getStructureMap();

            for(int i = 0; i < structureMap.getAtomCount(); i++) {
                a = structureMap.getAtom(i);

                a.coordinate[0] += dx;
                a.coordinate[1] += dy;
                a.coordinate[2] += dz;

                transformCoordinates(a.coordinate, matrix);
            }

            // start.up is turned along with the structure, so the second rotation starts from the
            // up vector as it lies after the first. This change stays in the caller's start
            // object.
            transformCoordinates(start.up, matrix);
        }

        boolean up = (start.up[0] == target.up[0]) &&
                     (start.up[1] == target.up[1]) &&
                     (start.up[2] == target.up[2]);

        matrix = getRotationMatrix(start.up, target.up);

        for(int i = 0; i < structure.getStructureMap().getAtomCount(); i++) {
            a = structure.getStructureMap().getAtom(i);

            if(lv) {
                a.coordinate[0] += dx;
                a.coordinate[1] += dy;
                a.coordinate[2] += dz;
            }

            if(!up) {
                transformCoordinates(a.coordinate, matrix);
            }

            a.coordinate[0] += dx2;
            a.coordinate[1] += dy2;
            a.coordinate[2] += dz2;
        }
    }

    /**
     * Transforms 3d point by applying translation and rotation matrices.
     * @param start coordinates of the beginning of the structure.
     * @param target coordinates of where the structure will be.
     * @param point point to be transformed.
     * @return new point coordinates.
     */
    public static final double[] transformPoint(Location start,
                                                Location target,
                                                double[] point) {
        // The point is copied so the caller's array is left alone, but start.up is still turned in
        // place below.
        double[] out = new double[3];

        out[0] = point[0];
        out[1] = point[1];
        out[2] = point[2];

        Algebra.normalizeVector(start.lookAt);
        Algebra.normalizeVector(start.up);
        Algebra.normalizeVector(target.lookAt);
        Algebra.normalizeVector(target.up);

        boolean lv = start.equalLookAtVectors(target);
        boolean uv = start.equalUpVectors(target);
        boolean p = start.equalPositions(target);

        if(lv && uv && p) {
            return out;
        }

        double dx2 = target.position[0];
        double dy2 = target.position[1];
        double dz2 = target.position[2];

        double dx = -start.position[0];
        double dy = -start.position[1];
        double dz = -start.position[2];

        double[][] matrix;

        out[0] += dx;
        out[1] += dy;
        out[2] += dz;

        if(!lv) {
            matrix = getRotationMatrix(start.lookAt, target.lookAt);

            transformCoordinates(out, matrix);
            transformCoordinates(start.up, matrix);
        }

        boolean up = (start.up[0] == target.up[0]) &&
                     (start.up[1] == target.up[1]) &&
                     (start.up[2] == target.up[2]);

        if(!up) {
            matrix = getRotationMatrix(start.up, target.up);

            transformCoordinates(out, matrix);
        }

        out[0] += dx2;
        out[1] += dy2;
        out[2] += dz2;

        return out;
    }

    /**
     * Transforms the collection of atoms by applying translation and rotation matrices.
     * @param start coordinates of the beginning of the structure.
     * @param target coordinates of where the structure will be.
     * @param atoms vector of atoms to be transformed.
     */
    public static final void transformAtomSet(Location start,
                                              Location target,
                                              Vector atoms) {
        Algebra.normalizeVector(start.lookAt);
        Algebra.normalizeVector(start.up);
        Algebra.normalizeVector(target.lookAt);
        Algebra.normalizeVector(target.up);

        boolean lv = start.equalLookAtVectors(target);
        boolean uv = start.equalUpVectors(target);
        boolean p = start.equalPositions(target);

        if(lv && uv && p) {
            return;
        }

        double dx2 = target.position[0];
        double dy2 = target.position[1];
        double dz2 = target.position[2];

        double dx = -start.position[0];
        double dy = -start.position[1];
        double dz = -start.position[2];

        double[][] matrix;
        Atom a;

        // These are the same steps as transformStructure, applied only to the listed atoms.
        if(!lv) {
            matrix = getRotationMatrix(start.lookAt, target.lookAt);

            for(int i = 0; i < atoms.size(); i++) {
                a = (Atom)atoms.get(i);

                a.coordinate[0] += dx;
                a.coordinate[1] += dy;
                a.coordinate[2] += dz;

                transformCoordinates(a.coordinate, matrix);
            }

            transformCoordinates(start.up, matrix);
        }

        boolean up = (start.up[0] == target.up[0]) &&
                     (start.up[1] == target.up[1]) &&
                     (start.up[2] == target.up[2]);

        matrix = getRotationMatrix(start.up, target.up);

        for(int i = 0; i < atoms.size(); i++) {
            a = (Atom)atoms.get(i);

            if(lv) {
                a.coordinate[0] += dx;
                a.coordinate[1] += dy;
                a.coordinate[2] += dz;
            }

            if(!up) {
                transformCoordinates(a.coordinate, matrix);
            }

            a.coordinate[0] += dx2;
            a.coordinate[1] += dy2;
            a.coordinate[2] += dz2;
        }
    }

    /**
     * Transforms 3d vector by applying translation and rotation matrices.
     * @param start coordinates of the beginning of the structure.
     * @param target coordinates of where the structure will be.
     * @param vector vector to be transformed.
     * @param out new vector.
     */
    public static final void transformVector(Location start,
                                             Location target,
                                             double[] vector,
                                             double[] out) {
        Algebra.normalizeVector(start.lookAt);
        Algebra.normalizeVector(start.up);
        Algebra.normalizeVector(target.lookAt);
        Algebra.normalizeVector(target.up);

        boolean lv = start.equalLookAtVectors(target);
        boolean uv = start.equalUpVectors(target);
        boolean p = start.equalPositions(target);

        // out is filled before the early return, so it always holds a result; it must be at least
        // three long.
        out[0] = vector[0];
        out[1] = vector[1];
        out[2] = vector[2];

        if(lv && uv && p) {
            return;
        }

        double dx2 = target.position[0];
        double dy2 = target.position[1];
        double dz2 = target.position[2];

        double dx = -start.position[0];
        double dy = -start.position[1];
        double dz = -start.position[2];

        double[][] matrix;

        out[0] += dx;
        out[1] += dy;
        out[2] += dz;

        if(!lv) {
            matrix = getRotationMatrix(start.lookAt, target.lookAt);

            transformCoordinates(out, matrix);
            transformCoordinates(start.up, matrix);
        }

        boolean up = (start.up[0] == target.up[0]) &&
                     (start.up[1] == target.up[1]) &&
                     (start.up[2] == target.up[2]);

        matrix = getRotationMatrix(start.up, target.up);

        if(!up) {
            transformCoordinates(out, matrix);
        }

        out[0] += dx2;
        out[1] += dy2;
        out[2] += dz2;
    }

    /**
     * Transforms 3d vector array by applying rotation matrices.
     * @param start coordinates of the beginning of the structure.
     * @param target coordinates of where the structure will be.
     * @param vectors vector array to be transformed.
     * @return new vector.
     */
    public static final Vector transformVectors(double[] start,
                                                double[] target,
                                                Vector vectors) {
        Algebra.normalizeVector(start);
        Algebra.normalizeVector(target);

        // The result holds fresh three-element copies, so the input vectors stay unchanged; start
        // and target are still normalized in place.
        Vector out = new Vector();
        for(int i = 0; i < vectors.size(); i++) {
            double[] a = {((double[])vectors.get(i))[0],
                      ((double[])vectors.get(i))[1],
                      ((double[])vectors.get(i))[2]};
            out.add(a);
        }

        // Equal directions return the copies unrotated. Only rotation is applied here, never
        // translation.
        if((start[0] == target[0]) && (start[1] == target[1]) &&
           (start[2] == target[2])) {
            return out;
        }

        double[][] matrix = getRotationMatrix(start, target);
        double[] a;

        for(int i = 0; i < out.size(); i++) {
            a = (double[])out.get(i);

            transformCoordinates(a, matrix);
        }

        return out;
    }


    /**
     * Performs 3D vector math on the input coordinates using the specified 3x3
     * transformation matrix.
     * @param input input coordinates
     * @param matrix transformation matrix
     */
    public static final void transformCoordinates(double[] input,
                                                  double[][] matrix) {
        double a = (matrix[0][0] * input[0]) +
                   (matrix[0][1] * input[1]) +
                   (matrix[0][2] * input[2]);

        double b = (matrix[1][0] * input[0]) +
                   (matrix[1][1] * input[1]) +
                   (matrix[1][2] * input[2]);

        double c = (matrix[2][0] * input[0]) +
                   (matrix[2][1] * input[1]) +
                   (matrix[2][2] * input[2]);

        input[0] = a;
        input[1] = b;
        input[2] = c;
    }

    /**
     * Applies a 3D GL transformation matrix to the input coordinates.
     * @param input 3D coordinates to be transformed. Results will also be returned in array.
     * @param matrix 3D transformation matrix (must be 16 entries long and conform to OpenGL specs)
     */
    public static final void transformCoordinates(double[] input,
                                                  double[] matrix) {
        // Any array not exactly 16 long leaves input untouched, with no error.
        if(matrix.length != 16) {
            return;
        }

        // The 3x3 part is read row by row from entries 0-2, 4-6 and 8-10, while the shift comes
        // from 12-14 as in GL column-major layout. The point is taken with w = 1, and entries 3,
        // 7, 11 and 15 are ignored. Example: the matrix from getLinearTranslationMatrix({1, 2, 3})
        // moves (0, 0, 0) to (1, 2, 3).
        double a = (matrix[0] * input[0]) +
                   (matrix[1] * input[1]) +
                   (matrix[2] * input[2]) +
                   (matrix[12] * 1.0);

        double b = (matrix[4] * input[0]) +
                   (matrix[5] * input[1]) +
                   (matrix[6] * input[2]) +
                   (matrix[13] * 1.0);

        double c = (matrix[8] * input[0]) +
                   (matrix[9] * input[1]) +
                   (matrix[10] * input[2]) +
                   (matrix[14] * 1.0);

        input[0] = a;
        input[1] = b;
        input[2] = c;
    }

    /**
     * Returns the point that lies on the given vector and is distance
     * away from the given point.
     * @param eye point in space
     * @param vector vector to project
     * @param distance distance from point (eye)
     * @return coordinates of a new point
     */
    public static final double[] getPointOnVector(double[] eye,
                                                  double[] vector,
                                                  double distance) {
        double[] point = new double[3];

        double n = Math.sqrt((vector[0]*vector[0]) +
                             (vector[1]*vector[1]) +
                             (vector[2]*vector[2]));

        // vector is scaled to length distance; its own length does not matter but must not be
        // zero. Example: vector (0, 0, 2), distance 1.5 and eye at the origin give (0, 0, 1.5).
        double factor = distance / n;
        double x = factor * vector[0];
        double y = factor * vector[1];
        double z = factor * vector[2];

        point[0] = x + eye[0];
        point[1] = y + eye[1];
        point[2] = z + eye[2];

        return point;
    }

    /**
     * Returns bond geometry in location class
     * @param bond bond to be calculated
     * @return bond location
     */
    public static final Location getBondLocation(Bond bond) {
        Atom a0 = bond.getAtom(0);
        Atom a1 = bond.getAtom(1);

        double[] lookAt = new double[3];
        double[] up = new double[3];
        double[] position = new double[3];
        double[] toNeighbor = new double[3];

        Bond bb;
        Vector bonds;

        // Only a bond with a hydrogen gets a location: lookAt points from the heavy atom to the
        // hydrogen, and position is the heavy atom. If neither atom is hydrogen, all vectors stay
        // zero. a0 is checked first when both are hydrogen.
        if(a0.element == 1) {
            lookAt[0] = a0.coordinate[0] - a1.coordinate[0];
            lookAt[1] = a0.coordinate[1] - a1.coordinate[1];
            lookAt[2] = a0.coordinate[2] - a1.coordinate[2];

            bonds = a1.structure.getStructureMap().getBonds(a1);

            // toNeighbor comes from the first other bond of the heavy atom. With no other bond it stays
            // zero, and so does up.
            for(int i = 0; i < bonds.size(); i++) {
                bb = (Bond)bonds.get(i);
                if(bb != bond) {
                    if(bb.getAtom(0) == a1) {
                        toNeighbor[0] = bb.getAtom(1).coordinate[0] - a1.coordinate[0];
                        toNeighbor[1] = bb.getAtom(1).coordinate[1] - a1.coordinate[1];
                        toNeighbor[2] = bb.getAtom(1).coordinate[2] - a1.coordinate[2];
                        break;
                    } else if(bb.getAtom(1) == a1) {
                        toNeighbor[0] = bb.getAtom(0).coordinate[0] - a1.coordinate[0];
                        toNeighbor[1] = bb.getAtom(0).coordinate[1] - a1.coordinate[1];
                        toNeighbor[2] = bb.getAtom(0).coordinate[2] - a1.coordinate[2];
                        break;
                    }
                }
            }

            position[0] = a1.coordinate[0];
            position[1] = a1.coordinate[1];
            position[2] = a1.coordinate[2];
        } else if(a1.element == 1) {
            lookAt[0] = a1.coordinate[0] - a0.coordinate[0];
            lookAt[1] = a1.coordinate[1] - a0.coordinate[1];
            lookAt[2] = a1.coordinate[2] - a0.coordinate[2];

            bonds = a0.structure.getStructureMap().getBonds(a0);

            for(int i = 0; i < bonds.size(); i++) {
                bb = (Bond)bonds.get(i);
                if(bb != bond) {
                    if(bb.getAtom(0) == a0) {
                        toNeighbor[0] = bb.getAtom(1).coordinate[0] - a0.coordinate[0];
                        toNeighbor[1] = bb.getAtom(1).coordinate[1] - a0.coordinate[1];
                        toNeighbor[2] = bb.getAtom(1).coordinate[2] - a0.coordinate[2];
                        break;
                    } else if(bb.getAtom(1) == a0) {
                        toNeighbor[0] = bb.getAtom(0).coordinate[0] - a0.coordinate[0];
                        toNeighbor[1] = bb.getAtom(0).coordinate[1] - a0.coordinate[1];
                        toNeighbor[2] = bb.getAtom(0).coordinate[2] - a0.coordinate[2];
                        break;
                    }
                }
            }

            position[0] = a0.coordinate[0];
            position[1] = a0.coordinate[1];
            position[2] = a0.coordinate[2];
        }

        // up is perpendicular to both the bond and that neighbor direction.
        up = Algebra.crossProduct(lookAt, toNeighbor);

        return new Location(lookAt, up, position);
    }

    /**
     * Returns transformation matrix needed to rotate vector1 onto vector2.
     * @param vector1 first vector
     * @param vector2 second vector
     */
    public static final double[][] getRotationMatrix(double[] vector1,
                                                     double[] vector2) {
        double[][] matrix = new double[3][3];

        // Both arguments are normalized in place, so callers' arrays, including Location fields,
        // come back as unit vectors.
        Algebra.normalizeVector(vector1);
        Algebra.normalizeVector(vector2);

        // With unit inputs this is the acos of the dot product, an angle in [0, pi]. The cross
        // product below sets the turning sense.
        double angle = Math.acos(Algebra.dotProduct(vector1, vector2) /
                                 (Algebra.vectorLength(vector1) *
                                  Algebra.vectorLength(vector2)));

        double[] axis;

        //get cross product
        axis = Algebra.crossProduct(vector1, vector2);

        //if cross product is degenerate use an axis from a perturbed vector
        if((axis[0] == 0.0) && (axis[1] == 0.0) && (axis[2] == 0.0)) {
            // Parallel or opposite vectors give a zero cross product. An axis taken against this
            // shifted copy is perpendicular to vector1. Angle 0 then gives the identity, and angle
            // pi gives a half turn that maps vector1 onto -vector1.
            double[] vector3 = {vector1[0], vector1[1] + 0.1, vector1[2] + 0.1};
            axis = Algebra.crossProduct(vector1, vector3);
        }

        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double c = 1 - cos;
        double m = Algebra.vectorLength(axis);

        double mm = m * m;

        // This is a rotation about an axis that is not normalized: each term is divided by the
        // squared axis length, and the sine terms carry one factor of m so they reduce to the unit
        // component. Example: axis (0, 0, 2) gives m = 2 and mm = 4, so matrix[0][0] = (4*cos)/4 =
        // cos and matrix[0][1] = (-2*2*sin)/4 = -sin.
        matrix[0][0] = (axis[0]*axis[0] +
                         (axis[1]*axis[1] + axis[2]*axis[2]) * cos) / mm;
        matrix[0][1] = (axis[0]*axis[1]*c - axis[2]*m*sin) / mm;
        matrix[0][2] = (axis[0]*axis[2]*c + axis[1]*m*sin) / mm;

        matrix[1][0] = (axis[0]*axis[1]*c + axis[2]*m*sin) / mm;
        matrix[1][1] = (axis[1]*axis[1] +
                         (axis[0]*axis[0] + axis[2]*axis[2]) * cos) / mm;
        matrix[1][2] = (axis[1]*axis[2]*c - axis[0]*m*sin) / mm;

        matrix[2][0] = (axis[0]*axis[2]*c - axis[1]*m*sin) / mm;
        matrix[2][1] = (axis[1]*axis[2]*c + axis[0]*m*sin) / mm;
        matrix[2][2] = (axis[2]*axis[2] +
                         (axis[0]*axis[0] + axis[1]*axis[1]) * cos) / mm;

        return matrix;
    }

    /**
     * Returns transformation matrix needed for a Rotation around an axis vector.
     * @param angle rotation angle
     * @param axis transformation axis vector
     */
    public static final double[][] getRotationMatrix(double angle,
                                                     double[] axis) {
        double[][] matrix = new double[3][3];

        // angle is in degrees: 90 becomes pi/2.
        double radians = (Math.PI * angle) / 180.0;
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double c = 1 - cos;
        double m = Algebra.vectorLength(axis);

        double mm = m * m;

        // This is the same formula as the vector-pair version. axis need not be unit length but
        // must not be zero, or every entry is 0/0, which is NaN.
        matrix[0][0] = (axis[0]*axis[0] +
                         (axis[1]*axis[1] + axis[2]*axis[2]) * cos) / mm;
        matrix[0][1] = (axis[0]*axis[1]*c - axis[2]*m*sin) / mm;
        matrix[0][2] = (axis[0]*axis[2]*c + axis[1]*m*sin) / mm;

        matrix[1][0] = (axis[0]*axis[1]*c + axis[2]*m*sin) / mm;
        matrix[1][1] = (axis[1]*axis[1] +
                         (axis[0]*axis[0] + axis[2]*axis[2]) * cos) / mm;
        matrix[1][2] = (axis[1]*axis[2]*c - axis[0]*m*sin) / mm;

        matrix[2][0] = (axis[0]*axis[2]*c - axis[1]*m*sin) / mm;
        matrix[2][1] = (axis[1]*axis[2]*c + axis[0]*m*sin) / mm;
        matrix[2][2] = (axis[2]*axis[2] +
                         (axis[0]*axis[0] + axis[1]*axis[1]) * cos) / mm;

        return matrix;
    }

    /**
     * Returns linear GL rotation matrix needed for a rotation around an axis vector.
     * @param angle rotation angle
     * @param axis transformation axis vector
     */
    public static final double[] getLinearRotationMatrix(double angle,
                                                         double axis[]) {
        double[] out = new double[16];

        // Negating the angle makes this row-major array, read column-major as GL does, a rotation
        // by +angle about axis. transformCoordinates(double[], double[]) reads it row by row, so
        // it turns points by -angle. superimpose builds all its trial and final turns here, so
        // they share one sense.
        double[][] matrix = getRotationMatrix(-angle, axis);

        out[0] = (matrix[0][0]);
        out[1] = (matrix[0][1]);
        out[2] = (matrix[0][2]);
        out[3] = 0.0;

        out[4] = (matrix[1][0]);
        out[5] = (matrix[1][1]);
        out[6] = (matrix[1][2]);
        out[7] = 0.0;

        out[8] = (matrix[2][0]);
        out[9] = (matrix[2][1]);
        out[10] = (matrix[2][2]);
        out[11] = 0.0;

        out[12] = 0.0;
        out[13] = 0.0;
        out[14] = 0.0;
        out[15] = 1.0;

        return out;
    }

    /**
     * Returns linear GL translation matrix needed for a translation for which the
     * translation matrix is a translation from the 0,0,0 origin to the point vector.
     * @param vector the position vector coordinates (x,y,z).
     */
    public static final double[] getLinearTranslationMatrix(double[] vector) {
        double[] out = new double[16];

        out[0] = 1.0;
        out[1] = 0.0;
        out[2] = 0.0;
        out[3] = 0.0;

        out[4] = 0.0;
        out[5] = 1.0;
        out[6] = 0.0;
        out[7] = 0.0;

        out[8] = 0.0;
        out[9] = 0.0;
        out[10] = 1.0;
        out[11] = 0.0;

        // The translation sits in entries 12-14, where both GL and transformCoordinates(double[],
        // double[]) read it.
        out[12] = vector[0];
        out[13] = vector[1];
        out[14] = vector[2];
        out[15] = 1.0;

        return out;
    }

    /**
     * Moves specified structure by using torsion rotation
     * @param axis rotateStructure axis
     * @param root rotateStructure start atom (rotate beyond this atom)
     * @param angle rotateStructure angle in degrees
     * @param atoms collection of atoms to be modified
     */
    public static final void rotateStructure(double[] axis,
                                             Atom root,
                                             double angle,
                                             Vector atoms) {
        // Zero angle, no atoms, or a missing or zero-length axis return before getRotationMatrix,
        // which divides by the squared axis length.
        if((angle == 0.0) || (atoms == null) || (atoms.size() == 0)) {
            return;
        }

        if((axis == null) || (Algebra.vectorLength(axis) == 0.0)) {
            return;
        }

        double[][] matrix = getRotationMatrix(angle, axis);
        double dx = root.coordinate[0];
        double dy = root.coordinate[1];
        double dz = root.coordinate[2];

        Atom a;

        for(int i = 0; i < atoms.size(); i++) {
            a = (Atom)atoms.get(i);

            // The axis passes through root: atoms are shifted so root sits at the origin, turned,
            // and shifted back, so root itself stays put.
            a.coordinate[0] -= dx;
            a.coordinate[1] -= dy;
            a.coordinate[2] -= dz;

            transformCoordinates(a.coordinate, matrix);

            a.coordinate[0] += dx;
            a.coordinate[1] += dy;
            a.coordinate[2] += dz;
        }
    }

    /**
     * Transforms specified coordinates by using torsion rotation
     * @param axis rotation axis
     * @param root rotation start atom (coordinates) (rotate beyond this atom)
     * @param angle rotation angle in degrees
     * @param coordinates collection of coordinates to be modified
     */
    public static final void rotateCoordinates(double[] axis,
                                               double[] root,
                                               double angle,
                                               Vector coordinates) {
        // These are the same checks and steps as rotateStructure, applied to bare coordinate
        // arrays changed in place.
        if((angle == 0.0) || (coordinates == null) || (coordinates.size() == 0)) {
            return;
        }

        if((axis == null) || (Algebra.vectorLength(axis) == 0.0)) {
            return;
        }

        double[][] matrix = getRotationMatrix(angle, axis);
        double dx = root[0];
        double dy = root[1];
        double dz = root[2];
        double[] a;

        for(int i = 0; i < coordinates.size(); i++) {
            a = (double[])coordinates.get(i);

            a[0] -= dx;
            a[1] -= dy;
            a[2] -= dz;

            transformCoordinates(a, matrix);

            a[0] += dx;
            a[1] += dy;
            a[2] += dz;
        }
    }

    /**
     * Returns GL transformation matrix that will translate given coordinates to the origin.
     * @param root atom containing coordinates
     * @return GL matrix
     */
    public static final double[] getToOriginMatrix(Atom root) {
        return getToOriginMatrix(root.coordinate);
    }

    /**
     * Returns GL transformation matrix that will translate given coordinates to the origin.
     * @param coordinates coordinates
     * @return GL matrix
     */
    public static final double[] getToOriginMatrix(double[] coordinates) {
        double out[] = new double[16];

        double dx = coordinates[0];
        double dy = coordinates[1];
        double dz = coordinates[2];

        out[0] = 1.0;
        out[1] = 0.0;
        out[2] = 0.0;
        out[3] = 0.0;

        out[4] = 0.0;
        out[5] = 1.0;
        out[6] = 0.0;
        out[7] = 0.0;

        out[8] = 0.0;
        out[9] = 0.0;
        out[10] = 1.0;
        out[11] = 0.0;

        // The coordinates are negated: for (1, 2, 3) this moves (1, 2, 3) to the origin, and
        // getFromOriginMatrix of the same point undoes it.
        out[12] = -dx;
        out[13] = -dy;
        out[14] = -dz;
        out[15] = 1.0;

        return out;
    }

    /**
     * Returns GL transformation matrix that will translate coordinates from the
     * origin to the location specified by the atom's coordinates.
     * @param root atom containing coordinates
     * @return GL matrix
     */
    public static final double[] getFromOriginMatrix(Atom root) {
        return getFromOriginMatrix(root.coordinate);
    }

    /**
     * Returns GL transformation matrix that will translate coordinates from the
     * origin to the location specified by coordinates.
     * @param coordinates target coordinates
     * @return GL matrix
     */
    public static final double[] getFromOriginMatrix(double[] coordinates) {
        double out[] = new double[16];

        double dx = coordinates[0];
        double dy = coordinates[1];
        double dz = coordinates[2];

        out[0] = 1.0;
        out[1] = 0.0;
        out[2] = 0.0;
        out[3] = 0.0;

        out[4] = 0.0;
        out[5] = 1.0;
        out[6] = 0.0;
        out[7] = 0.0;

        out[8] = 0.0;
        out[9] = 0.0;
        out[10] = 1.0;
        out[11] = 0.0;

        out[12] = dx;
        out[13] = dy;
        out[14] = dz;
        out[15] = 1.0;

        return out;
    }

    /**
     * Calculates missing hydrogens for a given structure. Hydrogens are
     * added to the structure.
     * @param structure structure to process
     * @param viewer viewer with displayed structure
     * @param pH pH value
     */
    public static void checkHydrogens(Structure structure,
                                      StructureViewer viewer,
                                      float pH) {
        StructureMap map = structure.getStructureMap();
        HashMap addedAtoms = new HashMap();
        Atom atom;

        boolean progress = false;
        float percentDone = 1.0f;
        int onePercent = 1;

        // Progress is only reported above 1500 atoms, in steps of about one percent: 2000 atoms
        // gives onePercent = 20.
        if(structure.getStructureMap().getAtomCount() > 1500) {
            progress = true;
            onePercent = structure.getStructureMap().getAtomCount() / 100;
            if(onePercent <= 0) {
                onePercent = 1;
            }
            percentDone = 0.0f;
            Status.progress(percentDone, "Calculating hydrogens");
        }

        for(int i = 0; i < map.getAtomCount(); i++) {
            atom = map.getAtom(i);

            if(progress && ((i % onePercent) == 0)) {
                percentDone = ((float)i / (float)map.getAtomCount());
                Status.progress(percentDone, "Calculating hydrogens");
            }

            // New hydrogens are only collected in addedAtoms here; they enter the map after this
            // loop.
            checkHydrogens(atom, addedAtoms, viewer, pH);
        }

        if(progress) {
            Status.progress(1.0f, null);
        }

        //finds top atom number
        int[] numbers = new int[map.getAtomCount()];
        for(int i = 0; i < map.getAtomCount(); i++) {
            numbers[i] = map.getAtom(i).number;
        }

        Vector newNumbers = new Vector();
        Arrays.sort(numbers);

        //adds missing numbers for insertion
        int last = -1;
        int dif;
        // For each gap in the sorted numbers, only the number just below the upper end is kept: 1,
        // 2, 5 yields 4.
        for(int i = 0; i < numbers.length; i++) {
            if(last == -1) {
                last = numbers[i];
            } else {
                dif = numbers[i] - last;

                if(dif > 1) {
                    newNumbers.add(new Integer(numbers[i] - 1));
                }

                last = numbers[i];
            }
        }

        // After the gap numbers, further numbers run on from the highest number plus one until
        // there is one number per added atom. Example: atoms numbered 1 to 4 with no gaps and two
        // new hydrogens get 5 and 6.
        int start = (numbers.length > 0 ? numbers[numbers.length - 1] : 0) + 1;

        // newNumbers ends with at least addedAtoms.size() entries, which the counter-indexed get
        // below relies on.
        for(int i = 0; i < addedAtoms.size(); i++) {
            if(i >= newNumbers.size()) {
                newNumbers.add(new Integer(start));
                start++;
            }
        }

        if(progress) {
            onePercent = addedAtoms.size() / 100;
            if(onePercent <= 0) {
                onePercent = 1;
            }
            percentDone = 0.0f;
            Status.progress(percentDone, "Updating structure");
        }

        //add bonds
        Set keys = addedAtoms.keySet();
        Iterator it = keys.iterator();
        Atom a;
        Atom b;
        Bond bb;
        int counter = 0;
        // HashMap order is unspecified, so which hydrogen gets which number does not follow the
        // order in which they were created.
        while(it.hasNext()) {
            a = (Atom)it.next();
            b = (Atom)addedAtoms.get(a);

            bb = new Bond(a, b);
            bb.setOrderOnly(1.0f);

            map.addAtom(a, b, bb, ((Integer)newNumbers.get(counter)).intValue());

            viewer.addAtom(a, false);

            if(progress && (counter % onePercent) == 0) {
                percentDone = ((float)counter / (float)addedAtoms.size());
                Status.progress(percentDone, "Updating structure");
            }
            counter++;
        }

        if(progress) {
            Status.progress(1.0f, null);
        }

        viewer.updateAppearance();
    }

    /**
     * Checks valance of any new or deleted bonds and generates or deletes atoms
     * as necessary.
     * @param atom atom to process
     * @param viewer viewer that displays the structure
     * @param pH environment's pH value
     * @param batch true if this is a batch operation
     */
    public static void checkHydrogens(Atom atom,
                                      StructureViewer viewer,
                                      float pH, boolean batch) {
        // New atoms are collected first, then each is added with a single bond to its parent atom.
        // batch is passed on to the viewer.
        HashMap addedAtoms = new HashMap();

        checkHydrogens(atom, addedAtoms, viewer, pH);

        //add bonds
        Set keys = addedAtoms.keySet();
        Iterator it = keys.iterator();
        Atom a;
        Atom b;
        Bond bb;
        while(it.hasNext()) {
            a = (Atom)it.next();
            b = (Atom)addedAtoms.get(a);

            bb = new Bond(a, b);
            bb.setOrderOnly(1.0f);

            if(ProteinProperties.isAminoAcid(atom.compound) ||
               DNAProperties.isNucleicAcid(atom.compound)) {
                atom.structure.getStructureMap().addAtom(a, b, bb, false);
            } else {
                atom.structure.getStructureMap().addAtom(a, b, bb, true);
            }

            viewer.addAtom(a, batch);
        }
    }

    /**
     * Calculates missing hydrogens for a given atom. Hydrogens are
     * added to the structure. Atom addition is done into the map (key = new
     * atom, value = parent atom).
     * @param atom atom to process
     * @param addedAtoms used to keep atoms to add location
     * @param viewer viewer with displayed structure
     * @param pH pH value
     */
    private static void checkHydrogens(Atom atom,
                                       HashMap addedAtoms,
                                       StructureViewer viewer,
                                       float pH) {
        StructureMap map = atom.structure.getStructureMap();
        Vector bonds = map.getBonds(atom);
        int[] v = ElementProperties.getElementValency(atom.element);
        // An element with no valency table is treated as valency 1.
        if(v == null) {
            v = new int[] {1};
        }
        float total = 0.0f;

        // Atoms with no bonds are left alone, so isolated atoms never get hydrogens.
        if((bonds == null) || (bonds.size() == 0)) {
            return;
        }

        // total is the sum of bond orders and may be fractional.
        for(int j = 0; j < bonds.size(); j++) {
            total += ((Bond)bonds.get(j)).order;
        }

        int valency = -1;
        if(v.length == 1) {
            valency = v[0];
        } else {
            // Above SP3 hybridization the first listed valency is used; otherwise the first one
            // not below total is used. Example: valencies {2, 4, 6} with total 3 give 4. If every
            // listed value is below total, valency stays -1 and the atom is skipped.
            if((atom.hybridization > Atom.SP3) && (v.length > 1)) {
                valency = v[0];
            } else {
                for(int k = 0; k < v.length; k++) {
                    if(v[k] == total) {
                        valency = v[k];
                        break;
                    } else if(v[k] > total) {
                        valency = v[k];
                        break;
                    }
                }
            }
        }

        if(valency == -1) {
            return;
        }

        //add formal charge
        valency += atom.formalCharge;

        // Formal charge has been added to valency, so a valency of 3 with charge +1 allows 4
        // bonds.
        if(total < valency) {

            float dif = valency - total;

            // A shortfall under one, such as 0.5 from a fractional bond order, adds nothing.
            // Larger shortfalls are truncated, so 2.5 adds two hydrogens.
            if(dif < 1.0) {
                return;
            }

            Vector neighbors = atom.structure.getStructureMap().getAtoms(atom);
            Vector doomed = new Vector();
            for(int k = 0; k < neighbors.size(); k++) {
                if(((Atom)neighbors.get(k)).element == 1) {
                    doomed.add(neighbors.get(k));
                }
            }

            //delete all existing H
            if(doomed.size() > 0) {
                // When any hydrogen is missing, all existing ones are deleted and the atom is
                // examined again, so the whole set is placed anew from the geometry.
                for(int k = 0; k < doomed.size(); k++) {
                    viewer.deleteHydrogen((Atom)doomed.get(k), false);
                }

                checkHydrogens(atom, addedAtoms, viewer, pH);
                return;
            }

            HashMap transformedCoordinates = viewer.getTransformedCoordinates();

            Bond b = (Bond)bonds.get(0);
            Atom next = null;
            if(b.getAtom(0) == atom) {
                next = b.getAtom(1);
            } else if(b.getAtom(1) == atom) {
                next = b.getAtom(0);
            }

            double[] atomCoordinates = null;
            double[] nextCoordinates = null;

            // Coordinates from the viewer are used when it holds a transformed copy for this atom;
            // otherwise the stored coordinate is used.
            if(transformedCoordinates != null && transformedCoordinates.containsKey(atom)) {
                atomCoordinates = (double[])transformedCoordinates.get(atom);
            } else {
                atomCoordinates = atom.coordinate;
            }

            if(transformedCoordinates != null && transformedCoordinates.containsKey(next)) {
                nextCoordinates = (double[])transformedCoordinates.get(next);
            } else {
                nextCoordinates = next.coordinate;
            }

            // direction points from the first neighbor to this atom, and bond points from this
            // atom to that neighbor.
            double direction[] = {atomCoordinates[0] - nextCoordinates[0],
                    atomCoordinates[1] - nextCoordinates[1],
                    atomCoordinates[2] - nextCoordinates[2]};

            double bond[] = {nextCoordinates[0] - atomCoordinates[0],
                    nextCoordinates[1] - atomCoordinates[1],
                    nextCoordinates[2] - atomCoordinates[2]};

            double[] normal = new double[3];

            // factor is the index of the first geometry vector used for new hydrogens, and
            // hydrogen n uses vector n + factor. It is 2 for an atom with one bond and 3 with two
            // or more. It becomes 4 with three bonds when the third neighbor lies within 90
            // degrees of the normal.
            int factor = 2;
            if(bonds.size() == 1) {
                //end group
                Vector atoms = map.getAtoms(next);
                if(atoms.size() == 1) {
                    //diatomic molecule
                    double[] second = {direction[0], direction[1], direction[2] + 0.1};
                    // With a lone partner there is no third atom to define a plane, so a shifted
                    // copy of direction supplies the normal.
                    normal = Algebra.crossProduct(direction, second);
                } else {
                    //linear bond
                    Atom a = (Atom)atoms.get(0);
                    // a is a neighbor of next other than this atom, used to define the plane.
                    if(a == atom) {
                        a = (Atom)atoms.get(1);
                    }

                    if(transformedCoordinates != null && transformedCoordinates.containsKey(a)) {
                        normal = BondGeometryUtils.getNormalVector(atomCoordinates,
                                 nextCoordinates, (double[])transformedCoordinates.get(a));
                    } else {
                        normal = BondGeometryUtils.getNormalVector(atom.coordinate,
                                 next.coordinate, a.coordinate);
                    }
                }
            } else {
                // With two or more bonds, the first two neighbors define the plane and the normal.
                Bond b2 = (Bond)bonds.get(1);
                Atom next2 = null;
                if(b2.getAtom(0) == atom) {
                    next2 = b2.getAtom(1);
                } else if(b2.getAtom(1) == atom) {
                    next2 = b2.getAtom(0);
                }

                if(transformedCoordinates != null && transformedCoordinates.containsKey(next2)) {
                    normal = BondGeometryUtils.getNormalVector(nextCoordinates,
                             atomCoordinates, (double[])transformedCoordinates.get(next2));
                } else {
                    normal = BondGeometryUtils.getNormalVector(next.coordinate,
                             atom.coordinate, next2.coordinate);
                }

                //check for axial bond
                factor = 3;

                if(bonds.size() == 3) {
                    Vector atoms = map.getAtoms(atom);

                    // Only the first neighbor other than next and next2 is checked.
                    for(int m = 0; m < atoms.size(); m++) {
                        if((atoms.get(m) == next) || (atoms.get(m) == next2)) {
                            continue;
                        }

                        Atom next3 = (Atom)atoms.get(m);
                        double angle = 0.0;

                        if(transformedCoordinates != null &&
                           transformedCoordinates.containsKey(next3)) {
                            angle = BondGeometryUtils.getVectorAngle(normal,
                                    atomCoordinates,
                                    (double[])transformedCoordinates.get(next3));
                        } else {
                            angle = BondGeometryUtils.getVectorAngle(normal,
                                    atom.coordinate, next3.coordinate);
                        }

                        if(angle < (Math.PI / 2)) {
                            factor = 4;
                        }
                        break;
                    }
                }
            }

            VectorSet geometry = ElementProperties.getBondGeometry(atom);

            // The template vectors are moved onto this atom and aligned with the normal and the
            // bond to next.
            geometry.transformVectorSet(atomCoordinates, normal, bond);

            if(ProteinProperties.isAminoAcid(atom.compound)) {
                try {
                    HashMap m = ProteinProperties.getHNaming(atom.compound);
                    String[] names = (String[])m.get(atom.name);

                    // Hydrogens are named from the residue table in order; any beyond the table
                    // stay unnamed.
                    for(int n = 0; n < (int)dif; n++) {
                        int index = n + factor;
                        try {
                            double[] point = getPointOnVector(atomCoordinates,
                                                            geometry.getVector(index),
                                                            ElementProperties.getBondLength((short)1,
                                    atom.element));
                            Atom aa = new Atom();
                            aa.element = 1;
                            aa.coordinate = point;
                            aa.structure = atom.structure;
                            addedAtoms.put(aa, atom);
                            if(names != null && n < names.length) {
                                aa.name = names[n];
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                for(int n = 0; n < (int)dif; n++) {
                    int index = n + factor;
                    try {
                        // Outside amino acids, a fixed 1.21 distance and the stored coordinate are
                        // used.
                        double[] point = getPointOnVector(atom.coordinate,
                                                        geometry.getVector(index), 1.21);
                        Atom aa = new Atom();
                        aa.element = 1;
                        aa.coordinate = point;
                        aa.structure = atom.structure;
                        addedAtoms.put(aa, atom);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if(total > valency) {
            //too many hydrogens
            float dif = total - valency;

            if(dif < 1.0) {
                return;
            }

            Vector doomed = new Vector();
            Vector atoms = map.getAtoms(atom);
            boolean allH = true;
            for(int i = 0; i < atoms.size(); i++) {
                Atom a = (Atom)atoms.get(i);
                if(a.element == 1) {
                    doomed.add(a);
                } else {
                    allH = false;
                }
            }

            // If every neighbor is a hydrogen, the first is kept so the atom still has a bond;
            // with none, the call below would return at once.
            if(allH) {
                //if allH then one hydrogen is kept
                doomed.remove(atoms.get(0));
            }

            if(doomed.size() == 0) {
                return;
            }

            // Deleting hydrogens changes total, so the atom is examined again and any shortfall is
            // filled by the missing-hydrogen path.
            for(int j = 0; j < doomed.size(); j++) {
                viewer.deleteHydrogen((Atom)doomed.get(j), false);
            }

            //reexamine bonds
            checkHydrogens(atom, addedAtoms, viewer, pH);
        }
    }

    /**
     * Returns true if atom is part of a ring.
     * @param root root atom
     * @param size ring size
     * @return true if atom is part of a ring
     */
    public static boolean inRing(Atom root, int size) {
        Vector visited = new Vector();

        StructureMap map = root.structure.getStructureMap();

        visited.add(root);

        Vector atoms = map.getAtoms(root);

        for(int i = 0; i < atoms.size(); i++) {
            Atom a = (Atom)atoms.get(i);
            visited.clear();
            visited.add(a);
            Vector nn = map.getAtoms(a);

            for(int j = 0; j < nn.size(); j++) {
                Atom aa = (Atom)nn.get(j);

                if(aa == root) {
                    continue;
                }

                visited.add(aa);

                // position is the zero-based place of aa on the path root(0), a(1), aa(2).
                boolean res = getNeighbors(aa, root, visited, size, 2);

                if(res) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean getNeighbors(Atom atom,
                                        Atom root,
                                        Vector visited,
                                        int size,
                                        int position) {
        // position equal to size means the path already holds size + 1 atoms, which is too long
        // for a ring of size atoms.
        if(position == size) {
            return false;
        }

        Vector aa = atom.structure.getStructureMap().getAtoms(atom);

        if(aa == null) {
            return false;
        }

        // After the increment, position counts the atoms on the path from root to atom. Reaching
        // root here closes a ring of exactly that many atoms. Example: size 6 is true when root is
        // bonded to the sixth atom counted from root.
        position++;

        for(int i = 0; i < aa.size(); i++) {
            Atom a = (Atom)aa.get(i);

            // Meeting root on a path shorter than size gives false for this call.
            if(a == root) {
                if(position < size) {
                    return false;
                }

                return true;
            }

            if(visited.contains(a)) {
                continue;
            }

            visited.add(a);

            boolean o = getNeighbors(a, root, visited, size, position);

            if(o) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns a vector of atoms that should be rotated around the specified bond
     * @param bond bond to rotate around
     * @param atom atom to start movement from (need to know bond direction)
     * @return selected atoms collection
     */
    public static Vector getRotatedAtoms(StructureMap map,
                                          Bond bond,
                                          Atom atom) {
        // next is the atom across the bond from atom; if atom is on neither end, next stays null.
        Atom next = null;
        if(bond.getAtom(0) == atom) {
            next = bond.getAtom(1);
        }
        if(bond.getAtom(1) == atom) {
            next = bond.getAtom(0);
        }

        // visited collects the moving side: atom itself and everything reachable from it without
        // crossing the bond.
        Vector visited = new Vector();

        visited.add(atom);

        Vector atoms = map.getAtoms(atom);

        for(int i = 0; i < atoms.size(); i++) {
            Atom a = (Atom)atoms.get(i);

            if(a == next) {
                continue;
            }

            if(visited.contains(a)) {
                continue;
            }

            visited.add(a);

            Vector nn = map.getAtoms(a);

            for(int j = 0; j < nn.size(); j++) {
                Atom aa = (Atom)nn.get(j);

                if(aa == atom) {
                    continue;
                }

                if(visited.contains(aa)) {
                    continue;
                }

                visited.add(aa);

                // null means the search reached next by another path, so the bond lies in a ring
                // and no atom set is returned.
                Object result = getNeighbors(aa, next, visited);
                if(result == null) {
                    return null;
                }
            }
        }

        visited.remove(next);
        return visited;
    }

    /**
     * This is a depth-first walk that adds every unvisited atom reachable from atom. It returns
     * null as soon as next is met, otherwise the shared visited vector.
     */
    private static Vector getNeighbors(Atom atom,
                                       Atom next,
                                       Vector visited) {
        Vector aa = atom.structure.getStructureMap().getAtoms(atom);

        for(int i = 0; i < aa.size(); i++) {
            Atom a = (Atom)aa.get(i);

            if(a == next) {
                return null;
            }

            if(visited.contains(a)) {
                continue;
            }

            visited.add(a);

            Object o = getNeighbors(a, next, visited);

            if(o == null) {
                return null;
            }
        }

        return visited;
    }

    /**
     * Updates bond orders of selected structure according to amino acid templates.
     * Will update only those bonds that exist in template.
     * @param structure structure to update
     */
    public static void updateBondOrders(Structure structure) {
        Residue r;
        Bond b;
        Atom a;
        Atom aa;
        Vector atoms;
        Vector bonds;

        HashMap template;

        StructureMap structureMap = structure.getStructureMap();
        HashMap aaMap = ProteinProperties.getBondMap();
        HashMap naMap = DNAProperties.getBondMap();

        // Residues that are neither amino nor nucleic acids are skipped. The template maps
        // "atomName:atomName" labels to a Float bond order.
        for(int i = 0; i < structureMap.getResidueCount(); i++) {
            r = structureMap.getResidue(i);
            if(ProteinProperties.isAminoAcid(r.getCompoundCode())) {
                template = (HashMap)aaMap.get(r.getCompoundCode());
            } else if(DNAProperties.isNucleicAcid(r.getCompoundCode())) {
                template = (HashMap)naMap.get(r.getCompoundCode());
            } else {
                continue;
            }

            for(int j = 0; j < r.getAtomCount(); j++) {
                a = r.getAtom(j);

                atoms = structureMap.getAtoms(a);
                bonds = structureMap.getBonds(a);

                if((atoms == null) || (bonds == null)) {
                    continue;
                }

                String label;

                for(int k = 0; k < atoms.size(); k++) {
                    aa = (Atom)atoms.get(k);

                    // Each bond is seen from both of its atoms, as "A:B" and "B:A", and either
                    // label present in the template sets the order.
                    label = a.name + ":" + aa.name;

                    if(template.containsKey(label)) {
                        for(int m = 0; m < bonds.size(); m++) {
                            b = (Bond)bonds.get(m);
                            if(b.getAtom(0) == a) {
                                if(b.getAtom(1) == aa) {
                                    b.setOrder(((Float)template.get(label)).floatValue());
                                    break;
                                }
                            } else if(b.getAtom(1) == a) {
                                if(b.getAtom(0) == aa) {
                                    b.setOrder(((Float)template.get(label)).floatValue());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates RMSD (Root Mean Square Deviation) between two
     * selected structures, pairing their atoms in order as rmsd does.
     * @param structure1 first molecule
     * @param structure2 second molecule
     * @return rmsd value
     */
    public static double getRMSD(Structure structure1,
                                 Structure structure2) {
        Vector atoms1 = new Vector();
        Vector atoms2 = new Vector();

        for(int i = 0; i < structure1.getStructureMap().getAtomCount(); i++) {
            atoms1.add(structure1.getStructureMap().getAtom(i));
        }
        for(int i = 0; i < structure2.getStructureMap().getAtomCount(); i++) {
            atoms2.add(structure2.getStructureMap().getAtom(i));
        }

        return rmsd(atoms1, atoms2);
    }

    /**
     * Superimposes the second structure onto the first one by matching the
     * centers of the given atom sets and trying 90 degree rotations around
     * the coordinate axes for the smallest RMSD.
     * @param structure1 first rigid molecule (reference)
     * @param atoms1 matching atoms from reference position
     * @param structure2 second molecule (moved)
     * @param atoms2 matching atoms from move position
     */
    public static void superimpose(Structure structure1,
                                   Vector atoms1,
                                   Structure structure2,
                                   Vector atoms2) {
        double sumx = 0;
        double sumy = 0;
        double sumz = 0;
        Atom a;

        //super simple
        for(int i = 0; i < atoms1.size(); i++) {
            a = (Atom)atoms1.get(i);
            sumx += a.coordinate[0];
            sumy += a.coordinate[1];
            sumz += a.coordinate[2];
        }
        // An empty atoms1 or atoms2 divides by zero and gives NaN centers.
        double[] center1 = {sumx / atoms1.size(), sumy / atoms1.size(),
                            sumz / atoms1.size()};

        sumx = 0;
        sumy = 0;
        sumz = 0;
        for(int i = 0; i < atoms2.size(); i++) {
            a = (Atom)atoms2.get(i);
            sumx += a.coordinate[0];
            sumy += a.coordinate[1];
            sumz += a.coordinate[2];
        }

        double[] center2 = {sumx / atoms2.size(), sumy / atoms2.size(),
                            sumz / atoms2.size()};

        double[] vector = {center1[0] - center2[0],
                           center1[1] - center2[1],
                           center1[2] - center2[2]};

        // The shift is applied to every atom of structure2, so atoms2 must be atoms of structure2
        // for their center to land on center1.
        double[] matrix = getLinearTranslationMatrix(vector);

        for(int i = 0; i < structure2.getStructureMap().getAtomCount(); i++) {
            transformCoordinates(structure2.getStructureMap().getAtom(i).coordinate, matrix);
        }

        //now rotate around central axis determining smallest rmsd
        double[] toOrigin = getToOriginMatrix(center1);
        // toOrigin and fromOrigin cancel each other, so each trial turns atoms2 about center1,
        // where their center now lies.
        double[] fromOrigin = getFromOriginMatrix(center1);

        double minRMSD = 100000;
        double[] minMatrix = null;
        int minIndex = -1;

        double[] m1;

        m1 = getLinearRotationMatrix(90, new double[] {1, 0, 0});
        // Each pass adds a further 90 degree turn, so pass i tests a total of 90*i degrees. After
        // pass 4 the atoms2 coordinates are back where they started, up to rounding, before the
        // next axis is tried.
        for(int i = 1; i <= 4; i++) {
            for(int j = 0; j < atoms2.size(); j++) {
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, toOrigin);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, m1);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, fromOrigin);
            }

            double rmsd = rmsd(atoms1, atoms2);
            if(rmsd < minRMSD) {
                minRMSD = rmsd;
                minIndex = i;
            }
        }

        // The matrix is rebuilt for the total angle because the trial turns were applied one on
        // top of another. The x-axis choice stands unless a later axis does strictly better.
        minMatrix = getLinearRotationMatrix(90 * minIndex, new double[] {1, 0, 0});

        boolean minFound = false;
        m1 = getLinearRotationMatrix(90, new double[] {0, 1, 0});
        for(int i = 1; i <= 4; i++) {
            for(int j = 0; j < atoms2.size(); j++) {
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, toOrigin);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, m1);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, fromOrigin);
            }

            double rmsd = rmsd(atoms1, atoms2);
            if(rmsd < minRMSD) {
                minFound = true;
                minRMSD = rmsd;
                minIndex = i;
            }
        }
        // A later axis replaces the choice only on a strictly smaller RMSD, so ties keep the
        // earlier axis.
        if(minFound) {
            minMatrix = getLinearRotationMatrix(90 * minIndex, new double[] {0, 1, 0});
        }

        minFound = false;
        m1 = getLinearRotationMatrix(90, new double[] {0, 0, 1});
        for(int i = 1; i <= 4; i++) {
            for(int j = 0; j < atoms2.size(); j++) {
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, toOrigin);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, m1);
                transformCoordinates(((Atom)atoms2.get(j)).coordinate, fromOrigin);
            }

            double rmsd = rmsd(atoms1, atoms2);
            if(rmsd < minRMSD) {
                minFound = true;
                minRMSD = rmsd;
                minIndex = i;
            }
        }
        if(minFound) {
            minMatrix = getLinearRotationMatrix(90 * minIndex, new double[] {0, 0, 1});
        }

        System.out.println("min rmsd = " + minRMSD);

        // Only the single best turn about one axis is applied; turns about different axes are
        // never combined.
        for(int i = 0; i < structure2.getStructureMap().getAtomCount(); i++) {
            a = structure2.getStructureMap().getAtom(i);
            transformCoordinates(a.coordinate, toOrigin);
            transformCoordinates(a.coordinate, minMatrix);
            transformCoordinates(a.coordinate, fromOrigin);
        }
    }

    
    // rmsd for atoms given coordinates
    /** 
    * Calculate the RMSD (root-mean-square-distance) of two sets of atoms.
    * @param atoms1 First atom set.
    * @param atoms2 Second atom set.
    * @return The RMSD of two sets of atoms.
    */
    public static double rmsd(Vector atoms1, Vector atoms2) {
        // Atoms are paired by list index, so both lists must be in matching order. Unequal sizes
        // return -1, and empty lists return 0.
        if(atoms1.size() != atoms2.size()) {
            return -1;
        }
        
        double sum = 0;
        for(int i=0;i<atoms1.size();i++) {
            Atom a = (Atom)atoms1.get(i);
            Atom b = (Atom)atoms2.get(i);
            double dist = Algebra.distance(a.coordinate,b.coordinate);
            sum+=dist*dist;
        }
        
        return Math.sqrt(sum / Math.max(1, atoms1.size()));
    }
    
}
