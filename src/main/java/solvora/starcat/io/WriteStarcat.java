/*
 * Serializes a Universe to a Starcat XML document on an OutputStream. save writes the header and
 * root element, then builds each star system's complete XML in memory through toXML and writes it
 * as UTF-8, advancing a Swing progress bar by one per system. toXML and appendEntity walk the tree
 * recursively, using appendElement, appendValue, appendNames, appendExtras and appendClose to emit
 * tags, and every text value and attribute passes through escape. With prettyFormat set, each tag
 * goes on its own line indented two columns per nesting level, using indent strings cached in a
 * static map shared by all calls.
 */
package solvora.starcat.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JProgressBar;

import solvora.starcat.model.Attribute;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Extras;
import solvora.starcat.model.Satellite;
import solvora.starcat.model.Star;
import solvora.starcat.model.Universe;

/**
 * A helper class that writes an XML file into the specific structure mandated
 * by the Starcat file specification.
 * 
 * <p> We could have used a number of XML APIs, but it's much easier to manage
 * this as a single class than it is to write the same spec in any of the
 * available APIs.
 * 
 */
public class WriteStarcat
{
	public static void save(OutputStream stream, Universe universe,
			boolean prettyFormat, JProgressBar progress) throws IOException
	{
		// Each write encodes its string separately and hands the bytes to the caller's stream,
		// which is flushed but not closed here, so the caller keeps ownership of it.
		UTF8Writer out = new UTF8Writer(stream);
		try
		{
			progress.setMinimum(0);
			// There is one progress step per system, and the loop below sets the value to the
			// count of systems finished so far.
			progress.setMaximum(universe.size());
			progress.setValue(0);
			progress.setString("Saving Star Catalog \u2026");
			progress.setStringPainted(true);
			
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<starcat version=\"1.0\">");
			// Without pretty formatting no newlines are written, so the whole catalogue sits on
			// one line until the newline after the closing tag.
			if (prettyFormat) out.write("\n");

			int n = 0;
			for (solvora.starcat.model.System starSystem : universe.getAllSystems())
			{
				// The system's XML is built in full before anything is written, so if toXML
				// throws, for example on an unrecognized Entity subtype, the stream holds only the
				// systems finished earlier.
				out.write(toXML(starSystem, prettyFormat));
				n++;
				progress.setValue(n);
			}
			
			out.write("</starcat>\n");
			
			// The bar is reset to empty once the closing tag is written, and only the message
			// reports completion.
			progress.setValue(0);
			progress.setString("Star Catalog Saved");
		} finally
		{
			// This runs on success and failure alike and pushes out whatever has been written so
			// far.
			stream.flush();
		}
	}
	
	/** 
	 * An implementation that Writes a lot of small strings. It'll be a good
	 * idea to wrap the OutputStream in a buffer for better performance.
	 */
	private static class UTF8Writer
	{
		private final OutputStream stream;
		private final Charset utf8;
		
		UTF8Writer(OutputStream stream) throws IOException
		{
			this.stream = stream;
			this.utf8 = Charset.forName("UTF-8");
		}
		
		void write(String s) throws IOException
		{
			// No buffering happens here: each call becomes one write on the underlying stream.
			stream.write(s.getBytes(utf8)); 
		}
	}
	
	//
	// Helper methods for generating XML.
	//
	
	private static String attr(String name, Object value)
	{
		// value must be non-null because its toString is called before escape sees it; for
		// example, name "id" and value "en" give id="en".
		return name + "=\"" + escape(value.toString()) + "\"";
	}
	
	/**
	 * XML escaping rules for a string.
	 *
	 * @param s The string to escape.
	 * @return Ths string, containing escape sequences, e.g., &quot;
	 */
	
	private static String escape(String s)
	{
		// A null string yields empty text rather than an exception.
		if (s == null) return "";
		
		StringBuilder sb = new StringBuilder();
		char c;
		
		for (int i = 0, len = s.length(); i < len; i++)
		{
			c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					// Characters with a code above 295 become hexadecimal character references,
					// e.g. U+0400 is written as "&#x400;", and a surrogate pair as one reference to
					// its code point. All lower characters other than the five escaped above are
					// copied as they are.
					if (c > 295)
					{
						// When c is a high surrogate followed by a low one, codePointAt combines
						// the pair into one supplementary code point.
						int codePoint = s.codePointAt(i);
						sb.append("&#x").append(Integer.toString(codePoint, 16)).append(";");
						// This skips the low surrogate already consumed: U+1F600 has charCount 2,
						// so i moves one extra place, while for other characters charCount is 1
						// and i is unchanged.
						i += Character.charCount(codePoint) - 1;
					}
					else sb.append(c);
					break;
			}
		}
		return sb.toString();
	}
	
	private static String toXML(solvora.starcat.model.System starSystem,
			boolean prettyFormat)
	{
		StringBuilder sb = new StringBuilder();
		
		Map<String,Object> attr = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, so the attributes are written as uuid, x, y, z.
		attr.put("uuid", starSystem.getUUID().toString());
		attr.put("x", String.valueOf(starSystem.getLocation().getX()));
		attr.put("y", String.valueOf(starSystem.getLocation().getY()));
		attr.put("z", String.valueOf(starSystem.getLocation().getZ()));
		// The system tag sits at nesting level 1 under the root, and its names, extras and bodies
		// sit at level 2 until appendClose closes it at level 1.
		appendElement(sb, 1, prettyFormat, "system", true, attr);
		
		appendNames(sb, 2, prettyFormat, starSystem);
		
		appendExtras(sb, 2, prettyFormat, starSystem.getExtras());
		
		for (Entity e : starSystem)
		{
			appendEntity(sb, 2, prettyFormat, e);
		}

		appendClose(sb, 1, prettyFormat, "system");
		return sb.toString();
	}
	
	private static void appendEntity(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, Entity entity)
	{
		Map<String,Object> attr = new LinkedHashMap<>();
		attr.put("uuid", entity.getUUID());
		
		// The type attribute comes from the runtime class, and any Entity that is neither a
		// Satellite nor a Star aborts the whole save with IllegalArgumentException.
		if (entity instanceof Satellite)
		{
			attr.put("type", "satellite");
		}
		else if (entity instanceof Star)
		{
			attr.put("type", "star");
		}
		else throw new IllegalArgumentException("Unrecognized subtype for Entity ("
				+ entity.getClass().getName() + ") with uuid " + entity.getUUID());
		
		appendElement(sb, nestingLevel, prettyFormat, "body", true, attr);
		appendNames(sb, nestingLevel+1, prettyFormat, entity);

		// getAttributes fills the list with EXTRA attributes and then subclass attributes; only
		// STANDARD ones are written here, because appendExtras below writes the extras.
		List<Attribute> nestedAttr = new ArrayList<>();
		entity.getAttributes(nestedAttr);
		// The map is reused once the body tag is written; a repeated identifier keeps its first
		// position but takes the later value.
		attr.clear();
		for (Attribute attribute : nestedAttr)
		{
			if (attribute.type() == Attribute.Type.STANDARD)
			{
				attr.put(attribute.getIdentifier(), attribute.getValue());
			}
		}

		if (!attr.isEmpty())
		{
			for (Map.Entry<String,Object> e : attr.entrySet())
			{
				// Each STANDARD attribute becomes an element named by its identifier that holds
				// the text of its field, e.g. <eccentricity>0.0167</eccentricity>.
				appendValue(sb, nestingLevel+1, prettyFormat, e.getKey(), e.getValue());
			}
		}
		
		appendExtras(sb, nestingLevel+1, prettyFormat, entity.getExtras());
		
		// Children nest one level deeper, so a satellite of a star within a system sits at level
		// 3.
		for (Entity e : entity)
		{
			appendEntity(sb, nestingLevel+1, prettyFormat, e);
		}
		
		appendClose(sb, nestingLevel, prettyFormat, "body");
	}
	
	private static void appendNames(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, Entity entity)
	{
		Set<String> names = entity.nameTags();
		// An entity with no name tags gets a self-closing <names/>.
		if (names.isEmpty())
		{
			appendElement(sb, nestingLevel, prettyFormat, "names", false, null);
		}
		else
		{
			String indent = getIndent(2*nestingLevel);
			
			if (prettyFormat) sb.append(indent);
			sb.append("<names>");
			if (prettyFormat) sb.append("\n");
			
			// The name stored under the null tag is written first as a plain <name>, and the loop
			// below skips the null tag so that name isn't written twice.
			String defaultName = entity.getName(null);
			if (defaultName != null && defaultName.length() > 0)
			{
				appendValue(sb, nestingLevel+1, prettyFormat, "name", defaultName);
			}
			for (String nKey : names)
			{
				if (nKey != null)
				{
					String name = entity.getName(nKey);
					// Empty names are left out, and every other name carries its tag as the id
					// attribute.
					if (name.length() > 0)
					{
						appendValue(sb, nestingLevel+1, prettyFormat, "name", name,
								"id", nKey);
					}
				}
			}
			
			if (prettyFormat) sb.append(indent);
			sb.append("</names>");
			if (prettyFormat) sb.append("\n");
		}
	}
	
	private static void appendExtras(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, Extras extras)
	{
		Map<String,Object> attr = new LinkedHashMap<>();
		// Copying into a LinkedHashMap keeps the Extras order and lets the empty case be found
		// before any tag is written, so an entity without extras emits no extras element.
		for (String extrasKey : extras)
		{
			attr.put(extrasKey, extras.get(extrasKey));
		}
		
		if (!attr.isEmpty())
		{
			appendElement(sb, nestingLevel, prettyFormat, "extras", true, null);
			
			for (Map.Entry<String,Object> e : attr.entrySet())
			{
				// The type attribute is the value's simple class name in lower case; for example,
				// a java.lang.Double value gives type="double".
				String type = e.getValue().getClass().getName();
				int lastDot = type.lastIndexOf(".");
				if (lastDot > -1) type = type.substring(lastDot + 1);
				
				// Keys are used directly as element names, and values are written through
				// toString.
				appendValue(sb, nestingLevel+1, prettyFormat, e.getKey(),
						e.getValue().toString(), "type", type.toLowerCase());
			}
			
			appendClose(sb, nestingLevel, prettyFormat, "extras");
		}
	}
	
	private static void appendClose(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, String elementName)
	{
		if (prettyFormat)
		{
			sb.append(getIndent(2*nestingLevel));
		}
		sb.append("</").append(elementName).append(">");
		if (prettyFormat)
		{
			sb.append("\n");
		}
	}
	
	private static void appendValue(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, String elementName, Object elementValue)
	{
		appendValue(sb, nestingLevel, prettyFormat, elementName, elementValue, null, null);
	}
	
	private static void appendValue(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, String elementName, Object elementValue,
			String attrName, Object attrValue)
	{
		if (prettyFormat)
		{
			sb.append(getIndent(2*nestingLevel));
		}
		sb.append("<").append(elementName);
		
		// The attribute is written only when its name is non-empty and its value non-null, which
		// is how the five-argument overload produces a bare element.
		if (attrName != null && attrName.length() > 0 && attrValue != null)
		{
			sb.append(" ").append(attr(attrName, attrValue));
		}
		
		sb.append(">");
		// elementValue must be non-null because toString is called on it.
		sb.append(escape(elementValue.toString()));
		sb.append("</").append(elementName).append(">");
		
		if (prettyFormat)
		{
			sb.append("\n");
		}
	}
	
	private static void appendElement(StringBuilder sb, int nestingLevel,
			boolean prettyFormat, String elementName, boolean hasChildren,
			Map<String, Object> attributes)
	{
		String nestIndent;
		String attrIndent;
		
		if (prettyFormat)
		{
			int iNest = 2 * nestingLevel;
			// Later attributes line up under the first: the text "<" + name + " " is name length +
			// 2 columns wide, so a level-1 system gives 2 + 6 + 2 = 10.
			int iAttr = iNest + elementName.length() + 2;
			nestIndent = getIndent(iNest);
			attrIndent = getIndent(iAttr);
			sb.append(nestIndent);
		}
		else
		{
			nestIndent = null;
			attrIndent = null;
		}
		
		sb.append("<").append(elementName);

		if (attributes != null)
		{
			boolean isFirst = true;
			for (Map.Entry<String,Object> e : attributes.entrySet())
			{
				String s = attr(e.getKey(), e.getValue());
				// The first attribute always shares the tag's line, and in compact mode every
				// attribute is separated by a single space.
				if (isFirst)
				{
					isFirst = false;
					sb.append(" ").append(s);
				}
				else if (prettyFormat)
				{
					sb.append("\n").append(attrIndent).append(s);
				}
				else sb.append(" ").append(s);
			}
		}
		
		// When hasChildren is false the tag closes as empty, e.g. <names/>; when it is true the
		// tag stays open for a later appendClose.
		if (hasChildren)
		{
			sb.append(">");
		}
		else sb.append("/>");
		
		if (prettyFormat)
		{
			sb.append("\n");
		}
	}
	
	/**
	 * Indentation strings are re-used to reduce String and StringBuilder
	 * overhead.
	 */
	private static final Map<Integer, String> indents = new HashMap<>();
	
	private static String getIndent(int columns)
	{
		// Indents are cached by column count in a static map that every call shares, so each width
		// is built only once.
		String s = indents.get(columns);
		if (s == null)
		{
			StringBuilder sb = new StringBuilder();
			
			// Add TAB chars if the number of columns is big enough.
			int cols = columns;
			// Each full 8 columns becomes one tab and the rest become spaces, so 10 columns give
			// one tab and two spaces, which assumes tab stops every 8 columns.
			while (cols > 7)
			{
				sb.append("\t");
				cols -= 8;
			}
			
			// Add SPACES to finish off the indent.
			while (cols > 0)
			{
				sb.append(" ");
				cols--;
			}
			
			indents.put(columns, s = sb.toString());
		}
		return s;
	}

}
