/*
 * Loads images from the class path under img/ by name, trying .png, then .jpeg, then .gif, and
 * caches each one found. A missing name is not cached, so it is searched for and reported again on
 * every call. get is synchronized, which also keeps the shared read buffer in load from being used
 * by two threads at once.
 */
package solvora.starcat.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import solvora.starcat.i18n.Msg;

public class Icons
{
	public static synchronized ImageIcon get(String name)
	{
		ImageIcon icon = icons.get(name);
		if(icon == null)
		{
			if((icon = load("img/" + name + ".png")) != null)
				icons.put(name, icon);
			else if((icon = load("img/" + name + ".jpeg")) != null)
				icons.put(name, icon);
			else if((icon = load("img/" + name + ".gif")) != null)
				icons.put(name, icon);
			else
				System.err.println(Msg.get("noicon", name));
		}
		return icon;
	}
	
	private static ImageIcon load(String filename)
	{
		InputStream f = null;
		try
		{
			f = Icons.class.getClassLoader().getResourceAsStream(filename);
			if(f != null)
			{
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				int n;
				while(( n = f.read(buf) ) > -1)
					b.write(buf,0,n);
				return new ImageIcon(b.toByteArray());
			}
			else
				return null;
		}
		catch(IOException x)
		{
			return null;
		}
		finally
		{
			if(f != null) try {f.close();} catch(IOException x) {}
		}
	}
	
	private static final Map<String,ImageIcon> icons = new HashMap<String,ImageIcon>();
	private static final byte[] buf = new byte[256];
}
