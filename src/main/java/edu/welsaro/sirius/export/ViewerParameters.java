/*
 * Holds serializable view settings as public fields: camera position, look-at point, up vector,
 * rotation center, background color, fog near and far, and field of view.
 */
package edu.welsaro.sirius.export;

import java.io.Serializable;

public class ViewerParameters implements Serializable {
    /**
      * Serializable objects that define the camera position/rotation.
      */
    public double cameraPosition[] = new double[3];
    public double lookAt[]         = new double[3];
    public double up[]             = new double[3];
    public double rotationCenter[] = new double[3];
    public float  bkgColor[]       = new float[3];
    public float  fogNear          = -1;
    public float  fogFar           = -1;
    public double cameraFOV        = 45.0F;
}
