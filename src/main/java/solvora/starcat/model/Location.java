package solvora.starcat.model;

/**
 * A point in the catalog's space. Changing a coordinate marks the location dirty, which is how a
 * moved system counts as changed.
 */
public class Location extends Triple
{
	private boolean isDirty;
	
	private Location(double x, double y, double z)
	{
		super(x, y, z);
	}
	
	public static Location fromXYZ(double x, double y, double z)
	{
		return new Location(x, y, z);
	}
	
	/**
	 * Fills xyz with x, y and z and returns it; a null array gets a new one.
	 */
	public double[] getXYZ(double[] xyz)
	{
		if (xyz == null)
			xyz = new double[3];
		xyz[0] = getX();
		xyz[1] = getY();
		xyz[2] = getZ();
		return xyz;
	}
	
	@Override
	public void setXYZ(double x, double y, double z)
	{
		if (x != getX() || y != getY() || z != getZ())
		{
			super.setXYZ(x, y, z);
			setDirty(true);
		}
	}
	
	public void setDirty(boolean isDirty)
	{
		this.isDirty = isDirty;
	}
	
	public boolean isDirty()
	{
		return isDirty;
	}
	
	public double distanceTo(double x, double y, double z)
	{
		double dx = getX() - x;
		double dy = getY() - y;
		double dz = getZ() - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	public double distanceTo(Location other)
	{
		return distanceTo(other.getX(), other.getY(), other.getZ());
	}
	
	/**
	 * The distance from the origin.
	 */
	public double getRho()
	{
		return distanceTo(0, 0, 0);
	}
	
	/**
	 * The longitude in degrees, 0 up to 360, in the frame the Grid draws: 0 on +y and 90 on +x.
	 */
	public double getTheta()
	{
		double theta = Math.toDegrees(Math.atan2(getX(), getY()));
		return theta < 0 ? theta + 360 : theta;
	}
	
	/**
	 * The latitude in degrees, -90 to 90: the elevation above the x-y plane.
	 */
	public double getPhi()
	{
		return Math.toDegrees(Math.atan2(getZ(), Math.hypot(getX(), getY())));
	}
}
