package solvora.starcat.model;

import java.awt.Color;

/**
 * A pair of systems that defines a route between the two.
 */
public class Route
{
	/**
	 * Keeps the given systems and color as passed. All fields are final, so a route never changes
	 * after construction.
	 */
	public Route(System origin, System destination, Color color)
	{
		this.origin = origin;
		this.destination = destination;
		this.color = color;
	}

	public System getOrigin()
	{
		return(origin);
	}

	public System getDestination()
	{
		return(destination);
	}

	public Color getColor()
	{
		return(color);
	}

	/** The line color of this route. */
	private final Color  color;
	/** Origin system of the route. */
	private final System origin;
	/** Destination system of the route */
	private final System destination;
}
