package edu.welsaro.sirius.util;

import java.util.Arrays;

/**
 * A frame in space: where it sits (position), the direction it faces (lookAt) and which way is
 * up. StructureMath moves structures from one Location to another.
 */
public class Location {
	public double[] lookAt;
	public double[] up;
	public double[] position;

	public Location(double[] lookAt, double[] up, double[] position) {
		this.lookAt = lookAt;
		this.up = up;
		this.position = position;
	}

	/** True when both lookAt vectors hold exactly the same values. */
	public boolean equalLookAtVectors(Location location) {
		return Arrays.equals(lookAt, location.lookAt);
	}

	/** True when both up vectors hold exactly the same values. */
	public boolean equalUpVectors(Location location) {
		return Arrays.equals(up, location.up);
	}

	/** True when both positions hold exactly the same values. */
	public boolean equalPositions(Location location) {
		return Arrays.equals(position, location.position);
	}
}
