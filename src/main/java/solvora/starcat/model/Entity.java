package solvora.starcat.model;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class Entity implements Iterable<Entity>
{
	private Entity parent;
	private boolean isDirty;
	
	private final UUID uuid;
	private final Extras extras;
	public Entity(UUID uuid)
	{
		// A null uuid gets a fresh random UUID, so getUUID never returns null.
		this.uuid = (uuid == null) ? UUID.randomUUID() : uuid;
		this.extras = new Extras();
	}
	
	public final void setName(String tag, String name)
	{
		names.put(tag, name);
	}
	
	public final void removeName(String tag)
	{
		names.remove(tag);
	}
	
	/**
	 * The null tag holds the default name, and this returns null for a tag that has no name.
	 */
	public final String getName(String tag)
	{
		return names.get(tag);
	}
	
	/**
	 * This returns the live key set in insertion order, and it includes the null tag when a
	 * default name is set.
	 */
	public final Set<String> nameTags()
	{ 
		return names.keySet();
	}
	
	public final UUID getUUID()
	{
		return uuid;
	}
	
	public final Extras getExtras()
	{
		return extras;
	}

	public void setDirty(boolean isDirty)
	{
		this.isDirty = isDirty;
	}
	
	public boolean isDirty()
	{
		return isDirty;
	}
	
	//
	// Manage GUI components
	//
	
	private void updateCalculatedFields()
	{
		// Calculate any fields that require all values be current.
	}
	
	/**
	 * This list never changes (if a new Satellite has fewer fields than the
	 * existing one, then the original would be maintained. But because a GUI
	 * model is closely tied to its data model, we want to ensure that there's
	 * always a list of Attribute's linked to data. The list is built from the
	 * instances in Extras.
	 */
	
	public void getAttributes(List<Attribute> attr)
	{
		// One Attribute is cached for each extras key and reused on later calls, so the GUI keeps
		// the same component for that key. Cache entries are never removed.
		Extras extras = getExtras();
		for (String id : extras)
		{
			Attribute attribute = extrasCache.get(id);
			if (attribute == null)
			{
				attribute = new Attribute(Attribute.Type.EXTRA, id, id, null);
				extrasCache.put(id, attribute);
			}
			attr.add(attribute.setValue(extras.get(id)));
		}
	}
	
	public void setAttribute(Object field, String value) throws Exception
	{
		Extras extras = getExtras();
		for (Attribute attribute : extrasCache.values())
		{
			// The field is matched by component identity and only among this entity's cached
			// extras attributes.
			if (field == attribute.getComponent())
			{
				String original = extras.get(attribute.getIdentifier()).toString();
				String update = value.toString();
				// The entity is marked dirty only when the new text differs from the stored
				// value's text. The stored value must not be null.
				if (!original.equals(update))
				{
					java.lang.System.err.println("'" + extras.get(attribute.getIdentifier()) + "' vs. '" + value + "'");
					extras.set(attribute.getIdentifier(), value);
					setDirty(true);
				}
				
				return;
			}
		}
		
		// An unmatched field is cast to Component to read its name, so a field of any other type
		// throws ClassCastException here.
		java.lang.System.err.println("ERROR: Field '" + ((Component)field).getName() + "' is unclaimed");
	}
	
	/**
	 * Only EXTRA attributes already cached by this entity are applied. This does not mark the
	 * entity dirty.
	 */
	public void setAttributes(List<Attribute> attr) throws Exception
	{
		Extras extras = getExtras();
		
		for (Attribute attribute : attr)
		{
			if (attribute.type() == Attribute.Type.EXTRA)
			{
				if (null != extrasCache.get(attribute.getIdentifier()))
				{
					extras.set(attribute.getIdentifier(), attribute.getValue());
				}
			}
		}
	}

	//
	// A tree structure interface
	//
	
	public final int size()
	{
		return children.size();
	}
	
	public Entity get(int index)
	{
		return children.get(index);
	}
	
	/**
	 * Returns a list of Objects in order, starting with the most-distant
	 * ancestor, down to and including this instance.
	 * 
	 * @return A List, starting with most prominent ancestor, including this.
	 */
	
	public List<Object> getPath()
	{
		// The list holds the root first, e.g. [system, star, satellite] for a satellite of a star.
		List<Object> path = new ArrayList<>(4);
		
		Entity e = this;
		do
		{
			path.add(0, e);
			e = e.getParent();
		} while (e != null);
		
		return path;
	}
	
	public Entity getParent()
	{
		return parent;
	}
	
	public final <B extends Entity> int indexOf(B child)
	{
		return children.indexOf(child);
	}

	/**
	 * The parent is marked dirty, but the child is not.
	 */
	public <B extends Entity> void add(B child)
	{
		setDirty(true);
		child.setParent(this);
		children.add(child);
	}

	public <B extends Entity> boolean remove(B child)
	{
		setDirty(true);
		child.setParent(null);
		return children.remove(child); 
	}
	
	@Override
	public Iterator<Entity> iterator()
	{
		return children.iterator();
	}
	
	protected void setParent(Entity parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Names keep insertion order, and the null key is allowed for the default name.
	 */
	private final Map<String, String> names = new LinkedHashMap<>();
	private final List<Entity> children = new ArrayList<>(4);
	private final Map<String, Attribute> extrasCache = new LinkedHashMap<>();
}
