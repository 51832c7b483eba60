/*
 * Checks the catalog format end to end. A model written by WriteStarcat and read back by
 * ParseStarcat must write out identical text. Plain and gzipped files must load alike, and bad
 * input must fail with a message that says why. write and read work on UTF-8 bytes in memory.
 * failure joins an exception's message with its cause's, so a check can match either one.
 */
package solvora.starcat.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

import solvora.starcat.model.Location;
import solvora.starcat.model.Satellite;
import solvora.starcat.model.Star;
import solvora.starcat.model.Universe;

/** Reading and writing catalog files. */
class CatalogFileTest
{
	static String write(Universe universe) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WriteStarcat.save(out, universe, true, new JProgressBar());
		return out.toString(StandardCharsets.UTF_8);
	}

	static Universe read(String xml) throws Exception
	{
		Universe universe = new Universe();
		ParseStarcat.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), universe);
		return universe;
	}

	static String failure(String xml)
	{
		Exception x = assertThrows(Exception.class, () -> read(xml));
		return x.getMessage() + " / " + (x.getCause() == null ? "" : x.getCause().getMessage());
	}

	@Test
	void writtenCatalogReadsBackTheSame() throws Exception
	{
		Universe universe = new Universe();
		solvora.starcat.model.System sol = new solvora.starcat.model.System(Location.fromXYZ(1.5, -2, 0.25));
		// The default name holds XML special characters and a non-ASCII letter to exercise
		// escaping.
		sol.setName(null, "Sol <&> \"Ω\"");
		sol.setName("latin", "Sol's");
		sol.getExtras().set("density", 1.25);
		sol.getExtras().set("count", 3);
		// 12345678901 is above Integer.MAX_VALUE, so it is stored as a Long.
		sol.getExtras().set("big", 12345678901L);
		sol.getExtras().set("note", "bright");
		Star sun = new Star();
		// The name ends in a surrogate pair: two chars for a single code point.
		sun.setName(null, "Sun \uD835\uDD16");
		sun.setMass(1);
		sun.setTemperature(5778);
		sun.setAbsoluteMagnitude(4.83);
		Satellite earth = new Satellite();
		earth.setAlbedo(0.3);
		earth.setOrbitalPeriod(1);
		earth.setEccentricity(0.0167);
		Satellite moon = new Satellite();
		moon.setName("english", "Moon");
		moon.setMass(0.0123);
		moon.getExtras().set("tidal", "locked");
		universe.add(sol);
		sol.add(sun);
		sun.add(earth);
		earth.add(moon);

		String xml = write(universe);
		// Special characters become entities, and Ω becomes a hexadecimal character reference. The
		// apostrophe is written as &apos;.
		assertTrue(xml.contains("Sol &lt;&amp;&gt; &quot;&#x3a9;&quot;") && xml.contains("Sol&apos;s"), xml);
		// Each extra records its Java type in a type attribute.
		assertTrue(xml.contains("<count type=\"integer\">3</count>") && xml.contains("type=\"long\""), xml);

		Universe back = read(xml);
		// Writing the loaded copy must give the same text, so a round trip loses and reorders
		// nothing.
		assertEquals(xml, write(back));
		solvora.starcat.model.System s = back.find(sol.getUUID());
		assertEquals("Sol <&> \"Ω\"", s.getName(null));
		assertEquals(1.5, s.getLocation().getX());
		assertEquals("Sun \uD835\uDD16", s.get(0).getName(null), "a character beyond 16 bits");
		assertEquals(Integer.valueOf(3), s.getExtras().get("count"));
		assertEquals(Long.valueOf(12345678901L), s.getExtras().get("big"));
		assertEquals(Double.valueOf(1.25), s.getExtras().get("density"));
		Satellite m = (Satellite) s.get(0).get(0).get(0);
		assertEquals("Moon", m.getName("english"));
		assertEquals("locked", m.getExtras().get("tidal"));
		// A freshly loaded universe counts as unchanged.
		assertFalse(back.isDirty());
	}

	@Test
	void plainAndGzippedFilesAreRead() throws Exception
	{
		// An older 1.9 file with a parsec-scale attribute, a satellite nested in a star, and an
		// empty second star.
		String xml = "<starcat version=\"1.9\" parsec-scale=\"2.5\"><system x=\"1\" y=\"2\" z=\"3\">"
				+ "<body type=\"star\"><temperature>5800</temperature><body type=\"satellite\"><albedo>0.5</albedo>"
				+ "</body></body><body type=\"star\"/></system></starcat>";
		File plain = File.createTempFile("plain", ".sc");
		Files.writeString(plain.toPath(), xml);
		File zipped = File.createTempFile("zipped", ".sgz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(zipped)))
		{
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		for (File f : new File[] { plain, zipped })
		{
			Universe u = new Universe();
			ParseStarcat.load(f, u);
			// parsec-scale 2.5 becomes the parsec factor.
			assertEquals(2.5, u.getParsecFactor());
			solvora.starcat.model.System s = u.getAllSystems().get(0);
			assertEquals(3.0, s.getLocation().getZ());
			assertEquals(2, s.size());
			// The expected class for 5800 K is G2.
			assertEquals("G2", ((Star) s.get(0)).hrClass());
			assertEquals(0.5, ((Satellite) s.get(0).get(0)).getAlbedo());
		}
		// Plain XML bytes are not taken for gzip.
		assertFalse(ParseStarcat.isGZipped(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void readingRefusesNewerOrBadVersionsAndBadStructure()
	{
		// The test expects 2.1 to be refused as incompatible and 3.0 as newer. "2" and a missing
		// version count as malformed, and any root but starcat is rejected.
		assertTrue(failure("<starcat version=\"2.1\"/>").contains("Incompatible format version"));
		assertTrue(failure("<starcat version=\"3.0\"/>").contains("found a newer format version (3.0)"));
		assertTrue(failure("<starcat version=\"2\"/>").contains("Bad format version"));
		assertTrue(failure("<starcat/>").contains("Bad format version"));
		assertTrue(failure("<catalog version=\"1.0\"/>").contains("Expected 'starcat' element"));
		// The structure errors tested are an unknown body type, a property a star does not have,
		// and a uuid that does not parse.
		assertTrue(failure("<starcat version=\"1.0\"><system x=\"1\"><body type=\"planet\"/></system></starcat>")
				.contains("Unrecognized or missing type"));
		assertTrue(failure("<starcat version=\"1.0\"><system><body type=\"star\"><albedo>1</albedo></body></system></starcat>")
				.contains("Unexpected property 'albedo'"));
		assertTrue(failure("<starcat version=\"1.0\"><system uuid=\"nope\"/></starcat>")
				.contains("Failed to parse 'uuid'"));
		assertTrue(failure("not xml").startsWith("Not XML"));
	}
}
