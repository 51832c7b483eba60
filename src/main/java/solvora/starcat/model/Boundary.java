/*
 * Keeps a named, ordered list of Surface objects: add appends (duplicates included) and iteration
 * returns them in the order they were added.
 */
package solvora.starcat.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of faces/surfaces. Essentially a triangulated mesh.
 *
 */
public class Boundary implements Iterable<Surface>
{
	private String name;
	
	public Boundary(String name)
	{
		this.name = name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int size()
	{
		return surfaces.size();
	}
	
	public void clear()
	{
		surfaces.clear();
	}
	
	public void add(Surface surface)
	{
		surfaces.add(surface);
	}
	
	@Override
	public Iterator<Surface> iterator()
	{
		// The list's own iterator is returned, so adding surfaces during iteration fails with
		// ConcurrentModificationException.
		return surfaces.iterator();
	}
	
	private final List<Surface> surfaces = new ArrayList<>(); 
	
}
