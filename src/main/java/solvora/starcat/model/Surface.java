/*
 * Holds an ordered list of corner locations and a color; corners are added one at a time and
 * iterated in insertion order, and clear() removes the corners but keeps the color.
 */
package solvora.starcat.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Surface implements Iterable<Location>
{
	public void setColor(Color color)
	{
		this.color = color;
	}

	public Color getColor()
	{
		return(color);
	}

	public int size()
	{
		return(corners.size());
	}

	public void clear()
	{
		corners.clear();
	}

	public void add(Location loc)
	{
		corners.add(loc);
	}

	@Override
	public Iterator<Location> iterator()
	{
		return(corners.iterator());
	}

	/**
	 * The default is white with alpha 8 of 255, so it is nearly transparent until setColor is
	 * called.
	 */
	private Color color = new Color(0xFF, 0xFF, 0xFF, 8);
	private final List<Location> corners = new ArrayList<>();
}
