package solvora.starcat.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values beyond an entity's standard ones, kept in the order they were first set.
 */
public class Extras implements Iterable<String>
{
	/**
	 * Returns null when there is no value by that name.
	 */
	public Object get(String name)
	{
		return values.get(name);
	}
	
	/**
	 * A new name is added at the end; a known one keeps its place and takes the new value.
	 */
	public void set(String name, Object value)
	{
		values.put(name, value);
	}
	
	@Override
	public Iterator<String> iterator()
	{
		return values.keySet().iterator();
	}
	
	private final Map<String, Object> values = new LinkedHashMap<>();
}
