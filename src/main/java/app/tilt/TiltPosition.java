package app.tilt;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Judges sensor readings against a target tilt and its tolerances. The position dialog's preview
 * and the service share it, so the screen wakes exactly where the preview shows "OK!".
 */
final class TiltPosition {
	double tiltX, tiltY;
	boolean inX, inY;
	/**
	 * Starts true, so without a proximity reading the position can still match.
	 */
	boolean nearby = true;
	
	/**
	 * Tolerances are seek positions, 0 to 8, for 5 + 5·p degrees: targetX is held to the
	 * left/right one, targetY to the front/back one. Returns whether the reading was the
	 * accelerometer's; a proximity reading only updates nearby.
	 */
	final boolean read(SensorEvent event, double targetX, double targetY, int leftRightThreshold, int frontThreshold) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			double x = event.values[0];
			double y = event.values[1];
			double z = event.values[2];
			// Map gravity components to angles in [0, 360)
			tiltX = (y < 0 ? 270 - x * 90 / SensorManager.STANDARD_GRAVITY : 90 + x * 90 / SensorManager.STANDARD_GRAVITY);
			tiltY = (y < 0 ? 270 - z * 90 / SensorManager.STANDARD_GRAVITY : 90 + z * 90 / SensorManager.STANDARD_GRAVITY);
			// This wraps into [0, 360). For example, -30 becomes 330 and 380 becomes 20.
			tiltX = (tiltX >= 360 ? tiltX % 360 : (tiltX < 0 ? 360 + tiltX % 360 : tiltX));
			tiltY = (tiltY >= 360 ? tiltY % 360 : (tiltY < 0 ? 360 + tiltY % 360 : tiltY));
			double valueDifX1 = Math.abs(targetX - tiltX);
			double valueDifY1 = Math.abs(targetY - tiltY);
			// This takes the shortest angular distance, so 350 against 10 counts as 20, not
			// 340.
			double valueDifX2 = Math.min(360-valueDifX1, valueDifX1);
			double valueDifY2 = Math.min(360-valueDifY1, valueDifY1);
			// Seek position 3 gives 20 degrees and 8 gives 45.
			int tolX = 5 + leftRightThreshold * 5;
			int tolY = 5 + frontThreshold * 5;
			// Within tolerance is a strict comparison, so a difference equal to the tolerance
			// fails.
			inX = valueDifX2 < tolX;
			inY = valueDifY2 < tolY;
			return true;
		} else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
			nearby = event.values[0] >= 1;
		return false;
	}
	
	/**
	 * Where the preview shows "OK!": both angles within tolerance and the proximity sensor
	 * uncovered.
	 */
	final boolean matches() {
		return inX && inY && nearby;
	}
}
