/*
 * An unchangeable segment between two locations with a color and optional labels at its start,
 * middle and end; the three-argument constructor leaves all labels null.
 */
package solvora.starcat.gui;

import java.awt.Color;

import solvora.starcat.model.Location;

class Line
{
	public Line(Location start, Location end, Color color)
	{
		this(start, end, color, null, null, null);
	}

	public Line(Location start, Location end, Color color, String startLabel, String midLabel, String endLabel)
	{
		this.start = start;
		this.end = end;
		this.color = color;
		this.startLabel = startLabel;
		this.midLabel = midLabel;
		this.endLabel = endLabel;
	}

	public final Location start;
	public final Location end;
	public final Color color;
	public final String startLabel;
	public final String midLabel;
	public final String endLabel;
}
