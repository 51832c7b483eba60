package solvora.starcat.gui;

import solvora.starcat.model.Triple;

/** Project a universe point into a 2-dimension screen point. */
public class Projection {
	private Triple defaultViewAngle;
	private Triple defaultScreenPosition;
	private double screenPositionX;
	private double screenPositionY;
	private double screenPositionZ;
	private double viewAngleX;
	private double viewAngleY;
	private double viewAngleZ;
	private int modelScale;
	/**
	 * These are set only together with the angles in setViewAngle, so map2d need not recompute
	 * them for every point.
	 */
	private double cosX;
	private double sinX;
	private double cosY;
	private double sinY;
	private double centerX;
	private double centerY;
	private double centerZ;

	public Projection() {
		// The defaults are kept as Triples so reset can restore them. modelScale is fixed at 1000
		// and is never changed.
		setViewAngle(defaultViewAngle = new Triple(0.3, 3.4516, 3.1416));
		setScreenPosition(defaultScreenPosition = new Triple(0.0, 0.0, 600.0));
		modelScale = 1000;
	}

	/** Logs a received action. */
	public void action(final String action) {
		System.err.println("Action received: " + action);
	}

	/** Resets the view. */
	void reset() {
		setViewAngle(defaultViewAngle);
		setScreenPosition(defaultScreenPosition);
	}

	/** Makes the current perspective the new default. */
	void affix() {
		// Fresh Triples are built so that later view changes do not alter the new defaults.
		defaultViewAngle = new Triple(viewAngleX, viewAngleY, viewAngleZ);
		defaultScreenPosition = new Triple(screenPositionX, screenPositionY, screenPositionZ);
	}

	Triple getViewAngle() {
		return new Triple(viewAngleX, viewAngleY, viewAngleZ);
	}

	public void setViewAngle(final Triple viewAngle) {
		setViewAngle(viewAngle.getX(), viewAngle.getY(), viewAngle.getZ());
	}

	public void setViewAngle(final double x, final double y, final double z) {
		cosX = Math.cos(x);
		sinX = Math.sin(x);
		cosY = Math.cos(y);
		sinY = Math.sin(y);
		viewAngleX = x;
		viewAngleY = y;
		viewAngleZ = z;
	}

	public Triple getScreenPosition() {
		return new Triple(screenPositionX, screenPositionY, screenPositionZ);
	}

	/** Pushes or pulls us into and out of the simulation.
	 * Increase the Z value to move away from the viewing area, and decrease it to get closer. */
	public void setScreenPositionZ(final double z) {
		screenPositionZ = z;
	}

	public void setScreenPosition(final Triple screenPosition) {
		setScreenPosition(screenPosition.getX(), screenPosition.getY(), screenPosition.getZ());
	}

	public void setScreenPosition(final double x, final double y, final double z) {
		screenPositionX = x;
		screenPositionY = y;
		screenPositionZ = z;
	}

	public void setCenterXYZ(final double x, final double y, final double z) {
		centerX = x;
		centerY = y;
		centerZ = z;
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public double getCenterZ() {
		return centerZ;
	}

	/** Arrange a universe object, given in x/y/z, into a 2d point projected onto our physical screen.
	 * The provided point receives the screen x and y coordinates and the depth z. */
	public void map2d(final double xScreenCenter, final double yScreenCenter, final Triple location, final Triple point) {
		// Rotate the centred location by the view angles, then apply the perspective division
		final double locX = location.getX() - centerX;
		final double locY = location.getY() - centerY;
		final double locZ = location.getZ() - centerZ;
		final double x = screenPositionX + locX * cosX - -locY * sinX;
		final double y = screenPositionY + locX * sinX * sinY + -locY * cosX * sinY + -locZ * cosY;
		final double z = screenPositionZ + locX * sinX * cosY + -locY * cosX * cosY - -locZ * sinY;
		// The Z view angle is not a rotation; it scales the perspective divide. With the defaults,
		// 3.1416 / 600 ≈ 0.005236, and times modelScale 1000 that is ≈ 5.236, so x = 10 lands
		// about 52 pixels right of centre. A z of 0 gives an infinite factor, which the int casts
		// clamp to the int limits (or 0 when x or y is 0).
		final double temp = viewAngleZ / z;
		// The cast truncates toward zero, so any fraction of a screen coordinate is dropped.
		final int sx = (int) (xScreenCenter + modelScale * temp * x);
		final int sy = (int) (yScreenCenter - modelScale * temp * y); // Y-axis is reversed
		point.setXYZ(sx, sy, z);
	} // method
} // class
