/*
 * Checks how Messages substitutes placeholders, escapes text, formats numbers, dates and entities,
 * and reports missing keys. It works through an instance whose strings come from a map.
 */
package solvora.starcat.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest
{
	/** Messages with no bundle, defaults only, in the given language. */
	static Messages messages(String language, Map<String, String> defaults)
	{
		// The locale is the given language with country US. getDefaultString answers from the map,
		// giving null for keys it lacks.
		return new Messages("no-such-bundle", language, "US") {
			@Override public String getDefaultString(String key) { return defaults.get(key); }
			@Override public String getDefaultLanguage() { return "en"; }
		};
	}

	@Test
	void messageLookupWithDefaultsPlaceholdersAndFormats()
	{
		assertEquals("No file (.png .jpeg .gif) for requested icon: 'star'", Msg.get("noicon", "star"));
		Messages m = messages("en", Map.of(
				"two", "{1} before {0}, {2} unknown",
				"quoted", "say \"{0}\" \\{0\\} {0}",
				"number", "{0,number,integer} and {1,number,percent}",
				"date", "on {0,date,short}",
				"html", "{0,toentities}"));
		// Arguments go by index, and {2}, which has no argument, is left as written.
		assertEquals("b before a, {2} unknown", m.getString("two", "a", "b"));
		// Double quotes stay as written, while the backslash-escaped braces become a literal {0}
		// that is not substituted.
		assertEquals("say \"{0}\" {0} x", m.getString("quoted", "x"));
		// 1234.56 rounds to 1,235 as an integer, and 0.5 shows as 50%.
		assertEquals("1,235 and 50%", m.getString("number", 1234.56, 0.5));
		assertEquals("on 1/1/70", m.getString("date", new Date(12 * 3600 * 1000L)));
		assertEquals("&lt;a href=&quot;x&quot;&gt; &amp;", m.getString("html", "<a href=\"x\"> &"));
		assertEquals("-=[Missing Message ID 'nope'; Parameters=(0=a, 1=b)]=-", m.getString("nope", "a", "b"));
		assertEquals("-=[Missing Message ID 'nope']=-", m.getString("nope"));

		StringWriter warnings = new StringWriter();
		m.setPrintWriter(new PrintWriter(warnings));
		// Once a PrintWriter is set, a missing key returns the bare bracketed report, and the full
		// report goes to the writer as a warning.
		assertEquals("[Missing Message ID 'nope']", m.getString("nope", "a"));
		assertTrue(warnings.toString().startsWith("WARNING: -=[Missing Message ID 'nope'; Parameters=(0=a)]=-"));
	}
}
