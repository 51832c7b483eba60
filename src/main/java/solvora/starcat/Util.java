/*
 * Picks a display name: the first name found under the null, english, latin or hipparcos tags,
 * then the name under the entity's first tag, then its UUID.
 */
package solvora.starcat;

import solvora.starcat.model.Entity;

public class Util
{
	public static String getPreferredName(Entity e)
	{
		for(int i = 0; i < nameTags.length; i++)
		{
			String s = e.getName(nameTags[i]);
			if(s != null)
				return s;
		}
		for(String tag : e.nameTags())
			return e.getName(tag);
		return e.getUUID().toString();
	}
	private static String[] nameTags = { null, "english", "latin", "hipparcos" };
}
