/*
 * Builds a reference sphere as a flat list of colored segments around a center point, for another
 * class to iterate and draw. rebuild clears the list, then adds latitude circles and meridians
 * every 5 degrees, one tick spoke per degree on the equator, and optionally six axis segments,
 * returning this so the call can be chained before iterating. A null color for a class of line
 * leaves out every line of that class. Calling iterator while a rebuild runs would see a
 * half-filled list.
 */
package solvora.starcat.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import solvora.starcat.model.Location;

public class Grid
	implements Iterable<Line>
{
	public Grid rebuild(Location center, double radius, boolean isCapped, Color primaryLineColor, Color secondaryLineColor, Color axisLineColor)
	{
		lines.clear();
		double xOfs = center.getX();
		double yOfs = center.getY();
		double zOfs = center.getZ();
		// Latitude in arcs (short sides)
		int extreme = isCapped ? 90 : 85;
		// Uncapped spheres stop at plus or minus 85 degrees; capped ones reach the poles, where
		// the circle's radius is near zero.
		for(int lat = -extreme; lat <= extreme; lat += 5)
		{
			// Circle radius and height at this latitude; at 60 degrees rad is half the sphere
			// radius and z about 0.866 of it.
			double rad = radius * Math.cos(Math.toRadians(lat));
			double z = radius * Math.sin(Math.toRadians(lat));
			Location prev = null;
			// Running to 360 inclusive repeats the longitude 0 point, so 72 segments close the
			// circle.
			for(int lon = 0; lon <= 360; lon += 5)
			{
				// Sine gives x and cosine gives y, so longitude 0 points along +Y and longitude 90
				// along +X.
				double y = rad * Math.cos(Math.toRadians(lon));
				double x = rad * Math.sin(Math.toRadians(lon));
				Location loc = Location.fromXYZ(x + xOfs, y + yOfs, z + zOfs);
				if(prev != null)
				{
					if(lat == -60 || lat == -30 || lat == 0 || lat == 30 || lat == 60)
					{
						// Primary latitudes: every 30 degrees
						if(lat == 0 && (lon == 30 || lon == 60 || lon == 120 || lon == 150 ||
										lon == 210 || lon == 240 || lon == 300 || lon == 330))
						{
							// Equator segments ending at the 30-degree marks
							if(primaryLineColor != null)
								lines.add(new Line(prev, loc, primaryLineColor, null, null, null));
						}
						else
						{
							// Primary lines
							if(primaryLineColor != null)
								lines.add(new Line(prev, loc, primaryLineColor));
						}
					}
					else
					{
						// Secondary latitudes: every 5 degrees
						if(secondaryLineColor != null)
							lines.add(new Line(prev, loc, secondaryLineColor));
					}
				}
				prev = loc;
			}
		}
		// Longitude in arcs (long sides)
		for(int lon = 0; lon < 360; lon += 5)
		{
			// Meridians at multiples of 30 are primary; the loop stops before 360 because 360
			// would repeat meridian 0.
			Color coloring = lon % 30 == 0 ? primaryLineColor : secondaryLineColor;
			if(coloring != null)
			{
				Location prev = null;
				for(int lat = -extreme; lat <= extreme; lat += 5)
				{
					double rad = radius * Math.cos(Math.toRadians(lat));
					double z = radius * Math.sin(Math.toRadians(lat));
					double y = rad * Math.cos(Math.toRadians(lon));
					double x = rad * Math.sin(Math.toRadians(lon));
					Location loc = Location.fromXYZ(x + xOfs, y + yOfs, z + zOfs);
					if(prev != null)
						lines.add(new Line(prev, loc, coloring));
					prev = loc;
				}
			}
		}
		// Short spokes on the outer rim of the equator, one per degree
		double minorRad = radius * 0.98;
		double majorRad = radius * 0.975;
		// Ticks at multiples of 30 reach inward to 0.975 of the radius, the others to 0.98, so the
		// 30 degree ticks are longer.
		for(int lon = 0; lon < 360; lon++)
		{
			Color coloring;
			double innerRadius;
			String label;
			if(lon % 30 == 0)
			{
				coloring = primaryLineColor;
				innerRadius = majorRad;
				// When axes are drawn, the axis segments carry the +Y, +X, -Y and -X labels at
				// longitudes 0, 90, 180 and 270, so those ticks get none.
				if(axisLineColor != null && (lon == 0 || lon == 90 || lon == 180 || lon == 270))
					label = null; // the axis lines are labeled instead
				else
					label = String.valueOf(lon);
			}
			else
			{
				coloring = secondaryLineColor;
				innerRadius = minorRad;
				label = null;
			}
			if(coloring != null)
			{
				double y1 = radius * Math.cos(Math.toRadians(lon));
				double x1 = radius * Math.sin(Math.toRadians(lon));
				// Ticks lie in the equatorial plane at the center's z; the label sits on the inner
				// end.
				Location loc1 = Location.fromXYZ(x1 + xOfs, y1 + yOfs, zOfs);
				double y2 = innerRadius * Math.cos(Math.toRadians(lon));
				double x2 = innerRadius * Math.sin(Math.toRadians(lon));
				Location loc2 = Location.fromXYZ(x2 + xOfs, y2 + yOfs, zOfs);
				lines.add(new Line(loc1, loc2, coloring, null, null, label));
			}
		}
		// Each axis runs from the rim to 2.5 percent of the radius from the center, so with radius
		// 100 the +X segment spans x from 2.5 to 100; every label sits at the rim end.
		if(axisLineColor != null)
		{
			// Origin lines of X,Y,Z axii
			lines.add(new Line(Location.fromXYZ(-radius + xOfs, yOfs, zOfs),
							   Location.fromXYZ(- radius * INNER_SKIP + xOfs, yOfs, zOfs),
							   axisLineColor,
							   "-X", null, null));
			lines.add(new Line(Location.fromXYZ(radius * INNER_SKIP + xOfs, yOfs, zOfs),
							   Location.fromXYZ(radius + xOfs, yOfs, zOfs),
							   axisLineColor,
							   null, null, "+X"));
			lines.add(new Line(Location.fromXYZ(xOfs, -radius + yOfs, zOfs),
							   Location.fromXYZ(xOfs, -radius * INNER_SKIP + yOfs, zOfs),
							   axisLineColor,
							   "-Y", null, null));
			lines.add(new Line(Location.fromXYZ(xOfs, radius * INNER_SKIP + yOfs, zOfs),
							   Location.fromXYZ(xOfs, radius + yOfs, zOfs),
							   axisLineColor,
							   null, null, "+Y"));
			lines.add(new Line(Location.fromXYZ(xOfs, yOfs, -radius + zOfs),
							   Location.fromXYZ(xOfs, yOfs, -radius * INNER_SKIP + zOfs),
							   axisLineColor,
							   "-Z", null, null));
			lines.add(new Line(Location.fromXYZ(xOfs, yOfs, radius * INNER_SKIP + zOfs),
							   Location.fromXYZ(xOfs, yOfs, radius + zOfs),
							   axisLineColor,
							   null, null, "+Z"));
		}
		return this;
	}

	@Override
	public Iterator<Line> iterator()
	{
		return lines.iterator();
	}
	
	private Collection<Line> lines = new ArrayList<Line>(5334);
	
	private static final double INNER_SKIP = 0.025; // 2.5 percent gap between the center and the axis lines
}
