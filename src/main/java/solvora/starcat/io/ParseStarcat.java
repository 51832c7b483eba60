/*
 * Reads a Star Catalog XML document, plain or gzip-compressed, with a SAX parser, and builds
 * systems and bodies into a Universe as it streams. startElement checks nesting and creates
 * objects, characters accumulates text, and endElement turns that text into property values on the
 * current body, system or extras. The handler's fields hold that position between callbacks. A
 * document must open with a starcat element whose version is at most
 * MAX_VERSION_MAJOR.MAX_VERSION_MINOR, and every other element must sit inside a system. Bodies
 * may nest, and a stack restores the enclosing body when a nested one closes.
 */
package solvora.starcat.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import solvora.starcat.model.Body;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Extras;
import solvora.starcat.model.Location;
import solvora.starcat.model.Satellite;
import solvora.starcat.model.Star;
import solvora.starcat.model.Universe;

/**
 * An extension of the SAX's <code>DefaultHandler</code>, it parses
 * the STARCAT save files, and populates the Universe as it goes.
 */
public class ParseStarcat
extends DefaultHandler
{
   
   /** The newest STARCAT format version that may be loaded */
   public static final int MAX_VERSION_MAJOR = 2;
   
   /** The newest STARCAT format version that may be loaded */
   public static final int MAX_VERSION_MINOR = 0;
   
   private static final boolean STRIP_IGNORABLE_WHITESPACE = true;
   
   /**
    * Check the input stream to see if it is GZIP'ed by trying to read
    * a few bytes through a GZIPInputStream. The stream is consumed.
    * 
    * @param input     the inbound data stream.
    * @return          true if we read without exception.
    */
   public static boolean isGZipped(final InputStream input) {
      // The GZIPInputStream constructor reads and checks the gzip header, so plain XML or an empty
      // stream raises an IOException here and gives false; a valid header followed by unreadable
      // data also gives false.
      try {
         final GZIPInputStream gzip = new GZIPInputStream(input);
         final byte[] buf = new byte[8];
         gzip.read(buf);
         return true;
      }
      catch (final IOException x) {
         return false;
      }
   }
   
   /**
    * @see #load(InputStream, Universe)
    * @param file     the input file.
    * @param universe the Universe we'll add objects into.
    * @throws Exception  on error.
    */
   public static void load(final File file, final Universe universe) throws Exception {
      // Detection consumes bytes from the stream, so the file is opened a second time for the
      // actual parse.
      InputStream stream = null;
      try {
         stream = new FileInputStream(file);
         final boolean isGZipped = isGZipped(stream);
         stream.close();
         // The reopened stream is the one closed in finally.
         stream = new FileInputStream(file);
         if (isGZipped) {
            ParseStarcat.load(new GZIPInputStream(stream), universe);
         } else {
            ParseStarcat.load(stream, universe);
         }
      }
      catch (final Exception x) {
         throw x;
      }
      finally {
         if (stream != null) {
            try {
               stream.close();
            }
            catch (final IOException ignored) { }
         }
      }
   }
   
   /**
    * @param input    the input stream.
    * @param universe the Universe we'll add objects into.
    * @throws Exception  on error.
    */
   public static void load(final InputStream input, final Universe universe) throws Exception {
      // Any failure is rethrown as a plain Exception whose message says which kind of problem
      // occurred, with the parser's exception kept as its cause.
      try {
         final InputSource iSource = new InputSource(input);
         final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
         parserFactory.setNamespaceAware(true);
         // never resolve external entities or DTDs
         parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         final SAXParser saxParser = parserFactory.newSAXParser();
         // Malformed XML surfaces as SAXParseException, a subclass of SAXException, which is why
         // its catch clause must come before the general one.
         saxParser.parse(iSource, new ParseStarcat(universe));
      }
      catch (final SAXParseException x) {
         final Exception boom = new Exception("Not XML, or improperly structured XML");
         boom.initCause(x);
         throw boom;
      }
      catch (final ParserConfigurationException x) {
         final Exception boom = new Exception("Internal XML parser configuration error");
         boom.initCause(x);
         throw boom;
      }
      catch (final SAXException x) {
         final Exception boom = new Exception("Broken or unsupported Star Catalog format");
         boom.initCause(x);
         throw boom;
      }
   }
   
   /**
    * Constructor.
    * @param universe the Universe into which this input will be loaded.
    */
   private ParseStarcat(final Universe universe) {
      super();
      this.universe = universe;
   }

   /**
    * Resets the text buffer, then checks the element in the order of the else-if chain. The root
    * starcat comes first, and nothing else is accepted before it; then system; then anything else
    * only inside a system. Next come body, names, extras and name, then any element inside extras.
    */
   @Override
   public void startElement(final String namespaceURI, final String localName, final String qName,
                            final Attributes attribs) throws SAXException {
      elementText.setLength(0); // start collecting new text
      if ("starcat".equals(qName)) {
         try {
            // The version is split at the dot into major and minor. With a maximum of 2.0, "1.9"
            // and "2.0" load, while "2.1" and "3.0" throw the incompatibility error. A missing
            // attribute or a value such as "2" fails while splitting or indexing and becomes the
            // "Bad format version" error.
            final String[] version = get(attribs, "version").split("\\.");
            final int major = Integer.parseInt(version[0]);
            final int minor = Integer.parseInt(version[1]);
            if (    (major > MAX_VERSION_MAJOR) ||
                    ((major == MAX_VERSION_MAJOR) && (minor > MAX_VERSION_MINOR))) {
                throw new SAXException(
                        "Incompatible format version: Expected " +
                                MAX_VERSION_MAJOR + "." + MAX_VERSION_MINOR +
                                " or earlier, but found a newer format version (" +
                                get(attribs, "version") + ") whose " +
                                "features will not be recognized by " +
                                "this version of the software, and " +
                                "would be lost if you saved the " +
                                "data. Please upgrade the program!");
            }
            try {
               universe.setParsecFactor(Double.parseDouble(get(attribs, "parsec-scale")));
            } catch (final Exception x) { /* a missing or malformed parsec-scale is ignored */ }
         }
         catch (final SAXException x) {
            // The incompatibility error is rethrown unchanged so the generic clause below does not
            // replace its message.
            throw x;
         }
         catch (final Exception x) {
            throw new SAXException("Bad format version: Expected " +
                                   MAX_VERSION_MAJOR + "." + MAX_VERSION_MINOR +
                                   ", but found " + get(attribs, "version"));
         }
         inStarCat = true;
      } else if (!inStarCat) {
          throw new SAXException("Expected 'starcat' element, not '" + qName + '\'');
      } else if ("system".equals(qName)) {
          // field names the attribute being read so the error can say which one failed. Missing or
          // malformed coordinates read as 0 rather than failing; a missing uuid gives null, but
          // one that isn't a valid UUID string makes UUID.fromString throw.
          String field = null;
          try {
              field = "uuid";
              final String uuidString = get(attribs, field);
              final UUID uuid = (uuidString == null) ? null : UUID.fromString(uuidString);
              field = "x";  final double x = getDouble(attribs, field);
              field = "y";  final double y = getDouble(attribs, field);
              field = "z";  final double z = getDouble(attribs, field);
              curSystem = new solvora.starcat.model.System(uuid, Location.fromXYZ(x, y, z));
          } catch (final Exception x) {
              final SAXException boom = new SAXException(
                                "Failed to parse '" + field + "' attribute on 'system' element");
              boom.initCause(x);
              throw boom;
          } // catch Exception
      } else if (curSystem == null) {
          // After a system closes, curSystem is null again, so only a new system element is
          // accepted next.
          throw new SAXException("Expectd 'system' element, not '" +
                                 qName + '\'');
      } else if ("body".equals(qName)) {
          // On a nested body, the enclosing one is pushed so endElement can restore it; at top
          // level curBody is null and nothing is pushed.
          if (curBody != null) {
              bodies.add(curBody); // save anything that might be in progress
          }
          // A nested body is added to its enclosing body, a top-level one to the system.
          final Entity parent = curBody == null ? curSystem : curBody;
          String field = null;
          try {
              field = "uuid";
              final String uuidString = get(attribs, field);
              final UUID uuid = (uuidString == null) ? null : UUID.fromString(uuidString);
              field = "type";
              final String type = get(attribs, field);
              if ("star".equals(type)) {
                  curBody = new Star(uuid);
              } else if ("satellite".equals(type)) {
                  curBody = new Satellite(uuid);
              } else {
                  throw new SAXException("Unrecognized or missing type attribute 'body' element: " + type);
              } // if star or satellite
              parent.add(curBody);
          } catch (final SAXException x) {
              // Rethrown as is so the unrecognized-type message is not replaced by the generic
              // attribute message.
              throw x;
          } catch (final Exception x) {
              final SAXException boom = new SAXException("Failed to parse '" + field +
                        "' attribute on 'body' element");
              boom.initCause(x);
              throw boom;
          } // catch Exception
      } else if ("names".equals(qName)) {
         inNames = true; // we do not much care what body this belongs to
      } else if ("extras".equals(qName)) {
         // Extras inside a body belong to that body; outside any body, they belong to the system.
         if (curBody == null) {
            curExtras = curSystem.getExtras();
         } else {
            curExtras = curBody.getExtras();
         }
      } else if ("name".equals(qName)) {
          // Remembered until the closing tag, where the collected text becomes the name stored
          // under this id.
          curNameID = get(attribs, "id");
      } else if (curExtras != null) {
         // Any element inside extras is one extra value named by its tag; its type attribute
         // chooses the conversion in endElement.
         curExtrasType = get(attribs, "type"); // might be null if just text
      } else if (curBody == null) {
          // Property elements such as mass need an open body; inside one they pass through here
          // without action and are read in endElement.
          throw new SAXException("Expected 'body' element, not '" +
                                 qName + '\'');
      } // check current element
   } // startElement()

    /**
     * Applies the text gathered since the most recent startElement according to the closing tag.
     * Because the extras branch is tested before the body properties, an element such as mass
     * inside extras is stored as an extra, not as the body's mass.
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName)
                                                        throws SAXException {
        if ("starcat".equals(qName)) {
            inStarCat = false;
        } else if ("system".equals(qName)) {
            universe.add(curSystem); // added once its names and bodies are read, so the filter sees them
            curSystem = null;
        } else if ("body".equals(qName)) {
            if (bodies.isEmpty()) {
                curBody = null; // we're not within a body any more
            } else {
                curBody = bodies.remove(bodies.size() - 1); // back to the enclosing body
            }
        } else if ("extras".equals(qName)) {
            curExtras = null; // we're not within an extras element any more
        } else if ("names".equals(qName)) {
            inNames = false;
        } else if ("name".equals(qName)) {
           if (curBody == null) {
              // The text is used untrimmed, so any whitespace around a name is kept.
              curSystem.setName(curNameID, elementText.toString());
           } else {
              curBody.setName(curNameID, elementText.toString());
           }
        } else if (curExtras != null) {
           Object value;
           // "double", "long" and "integer" parse the text, while any other or missing type keeps
           // it as a string. Example: <count type="integer">42</count> is stored as the Integer 42
           // under "count".
           if ("double".equals(curExtrasType)) {
              value = Double.valueOf(elementText.toString());
           } else if ("long".equals(curExtrasType)) {
              value = Long.valueOf(elementText.toString());
           } else if ("integer".equals(curExtrasType)) {
              value = Integer.valueOf(elementText.toString());
           } else if ("string".equals(curExtrasType)) {
              value = elementText.toString();
           } else {
              value = elementText.toString();
           }
           curExtras.set(qName, value);
        } else if ("mass".equals(qName)) {
            // Each common body property is parsed as a double from the element's text.
            curBody.setMass(Double.parseDouble(elementText.toString()));
        } else if ("radius".equals(qName)) {
            curBody.setRadius(Double.parseDouble(elementText.toString()));
        } else if ("orbitalperiod".equals(qName)) {
            curBody.setOrbitalPeriod(Double.parseDouble(elementText.toString()));
        } else if ("eccentricity".equals(qName)) {
            curBody.setEccentricity(Double.parseDouble(elementText.toString()));
        } else if ("inclination".equals(qName)) {
            curBody.setInclination(Double.parseDouble(elementText.toString()));
        } else if ("ascendingnode".equals(qName)) {
            curBody.setAscendingNode(Double.parseDouble(elementText.toString()));
        } else if ("rotationperiod".equals(qName)) {
            curBody.setRotationPeriod(Double.parseDouble(elementText.toString()));
        } else if ("axialtilt".equals(qName)) {
            curBody.setAxialTilt(Double.parseDouble(elementText.toString()));
        } else if (curBody instanceof Satellite) {
            if (!"albedo".equals(qName)) {
                throw new SAXException("Unexpected property '" + qName +
                                       "' on body with UUID " +
                                       curBody.getUUID()); 
            }
            ((Satellite) curBody).setAlbedo(Double.parseDouble(elementText.toString()));
        } else if (curBody instanceof Star) {
            if ("temperature".equals(qName)) {
                ((Star) curBody).setTemperature(Double.parseDouble(elementText.toString()));
            } else if ("absmag".equals(qName)) {
                ((Star) curBody).setAbsoluteMagnitude(Double.parseDouble(elementText.toString()));
            } else {
                throw new SAXException("Unexpected property '" + qName +
                                       "' on body with UUID " +
                                       curBody.getUUID()); 
            }
        } else {
            throw new SAXException(
                    "Unexpected class" + curBody.getClass().getName() +
                    " with UUID " + curBody.getUUID());
        }        
    } // endElement()
   
   @Override
   public void characters(final char[] text, final int start, final int length) {
       // SAX may deliver one text node in several chunks, so chunks are appended and the buffer is
       // only cleared at the next startElement.
       elementText.append(new String(text, start, length));
   }

   @Override
   public void endDocument() {
      // Runs after the last element, once every system has been added to the universe.
      universe.setClean();
   }
   
   /**
    * @return the non-NULL value of a text element, stripped of leading and
    * trailing whitespace.
    */
   private String getElementText() {
       return elementText.toString().trim();
   }

   /**
    * @return true if the attribute's value is "true", ignoring case.
    */
   private boolean getBoolean(final Attributes attribs, final String attributeName) {
      final String text = get(attribs, attributeName);
      return "TRUE".equalsIgnoreCase(text);
   }

   private long getLong(final Attributes attribs, final String attributeName) {
      return getLong(get(attribs, attributeName));
   }
   
   private long getLong(final String text) {
      // Missing text or text that isn't a number yields 0 rather than an exception.
      if (text == null) {
         return 0;
      }
      try {
         return Long.parseLong(text);
      }
      catch (final NumberFormatException x) {
         return 0;
      }
   }
   
   private int getInt(final Attributes attribs, final String attributeName) {
      return getInt(get(attribs, attributeName));
   }
   
   private int getInt(final String text) {
      // Same rule as getLong: null or unparsable text gives 0.
      if (text == null) {
         return 0;
      }
      try {
         return Integer.parseInt(text);
      }
      catch (final NumberFormatException x) {
         return 0;
      }
   }
   
   private double getDouble(final Attributes attribs, final String attributeName) {
      return toDouble(get(attribs, attributeName));
   }
   
   private double toDouble(final String text) {
      // Same rule for doubles; this is why missing system coordinates become 0.
      if (text == null) {
         return 0;
      }
      try {
         return Double.parseDouble(text);
      }
      catch (final NumberFormatException x) {
         return 0;
      }
   }
   
   /**
    * Returns null for an absent attribute; the version and uuid handling rely on that null.
    */
   protected String get(final Attributes attribs, final String attributeName) {
      return get(attribs, attributeName, null);
   }
   
   protected String get(final Attributes attribs, final String attributeName,
                     final String defaultValue) {
      // Linear scan comparing each attribute's qualified name exactly; the first match wins,
      // otherwise defaultValue is returned.
      final int attributeCount = attribs.getLength();
      for (int i = 0; i < attributeCount; i++) {
         final String name = attribs.getQName(i);
         if (name.equals(attributeName)) {
            return attribs.getValue(i);
         }
      }
      return defaultValue;
   }
   
   private final StringBuilder elementText = new StringBuilder(); // collect characters to go with each element, just in case

   /**
    * Set once the root starcat element opens; until then any other element is rejected.
    */
   private boolean inStarCat;
   private boolean inNames;
   private boolean inStar;
   private boolean inSatellite;
   /**
    * Id of the open name element, used when it closes.
    */
   private String curNameID;
   /**
    * Type attribute of the open extras entry; null leaves the text as a string.
    */
   private String curExtrasType;
   
   /**
    * Receives each system in endElement and the setClean call in endDocument.
    */
   private final Universe universe;
   /**
    * System being read; null between systems, which makes startElement demand a new system
    * element.
    */
   private solvora.starcat.model.System curSystem;
   private Body curBody; // either a satellite or star
   private final List<Body> bodies = new ArrayList<>(); // only used for bodies within bodies; the top-level body we won't need
   /**
    * Target of the open extras element, or null outside one; while it is set, child elements
    * become extras instead of body properties.
    */
   private Extras curExtras;
   
} // ParseStarcat
