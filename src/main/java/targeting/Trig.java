package targeting;

import robocode.util.Utils;

/**
 * Trigonometry in degrees with Robocode's compass convention: 0 is up, 90 is right, and angles
 * grow clockwise, so a point d away at angle a lies at (x + d * sin(a), y + d * cos(a)).
 */
public class Trig {
	public static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	public static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	/**
	 * Bearing from point 1 to point 2 in [0, 360). SurfingGun adds 10000 to it for "no answer"
	 * and tests that against 9999, so it must never be negative.
	 */
	public static double absoluteBearing(double x1, double y1, double x2, double y2) {
		return Utils.normalAbsoluteAngleDegrees(Math.toDegrees(Math.atan2(x2 - x1, y2 - y1)));
	}

	public static double normalRelativeAngle(double degrees) {
		return Utils.normalRelativeAngleDegrees(degrees);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(distanceSq(x1, y1, x2, y2));
	}

	public static double distanceSq(double x1, double y1, double x2, double y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
}
