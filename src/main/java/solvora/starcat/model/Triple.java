package solvora.starcat.model;

/**
 * Three doubles: a point in space, a screen point with its depth, or a set of view angles.
 */
public class Triple
{
	private double x;
	private double y;
	private double z;
	
	public Triple()
	{
		this(0, 0, 0);
	}
	
	public Triple(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public double getX()
	{
		return x;
	}
	
	public double getY()
	{
		return y;
	}
	
	public double getZ()
	{
		return z;
	}
	
	public void setXYZ(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
