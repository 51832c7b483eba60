/*
 * Tests the command line by starting MainDriver in a new JVM for each run. Each child runs in a
 * fresh temporary working folder and gets its own preferences folder. Each run then checks what
 * the child wrote. MainDriver prints only "WINDOW title" lines on standard output, so an empty out
 * means no window was showing. The messages Main prints go to standard error. folders() makes new
 * folders before each test, so a recent catalog remembered by one run is seen only by later runs
 * in the same test.
 */
package solvora.starcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command line, each run in a child JVM started in a folder of its own, as a user starts it. */
class MainTest
{
	/**
	 * One system at (1,2,3) named Sol with a single star; tests write it under various file names
	 * to check loading and window titles.
	 */
	static final String CATALOG = "<starcat version=\"2.0\"><system x=\"1\" y=\"2\" z=\"3\">"
			+ "<names><name>Sol</name></names><body type=\"star\"><temperature>5778</temperature></body>"
			+ "</system></starcat>";

	Path dir;
	Path prefs;
	String out;
	String err;

	@BeforeEach
	void folders() throws Exception
	{
		dir = Files.createTempDirectory("run");
		prefs = Files.createTempDirectory("prefs");
	}

	void run(String... args) throws Exception
	{
		// The child reuses this JVM's class path and takes the per-test preferences folder as
		// java.util.prefs.userRoot, so two runs in one test can share what the program remembers.
		List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + prefs, MainDriver.class.getName()));
		command.addAll(List.of(args));
		File o = dir.resolve("out.log").toFile(), e = dir.resolve("err.log").toFile();
		// Output goes to files rather than pipes, so the child can never stall on a full pipe
		// buffer while this thread waits for it.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(o).redirectError(e).start();
		// waitFor returns false if 60 seconds pass first, failing the test instead of waiting
		// forever.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		out = Files.readString(o.toPath());
		err = Files.readString(e.toPath());
	}

	@Test
	void helpPrintsVersionAndUsageWithoutAWindow() throws Exception
	{
		run("-H");
		assertTrue(err.startsWith("StarCat 0.3 (20-Jul-2011)"), err);
		assertTrue(err.contains("-G, --gui"), err);
		assertEquals("", out);
	}

	@Test
	void versionPrintsOnlyTheVersionLine() throws Exception
	{
		run("--version");
		assertEquals("StarCat 0.3 (20-Jul-2011)", err.trim());
		assertEquals("", out);
	}

	@Test
	void guiFlagDoubleDashAndUnknownFlags() throws Exception
	{
		Files.writeString(dir.resolve("-dash.sc"), CATALOG);
		// The unknown --bogus is expected not to stop the run, and "--" makes the next argument a
		// file name even though it starts with a dash; the title shows the name as typed.
		run("-V", "--bogus", "-G", "--", "-dash.sc");
		assertTrue(err.startsWith("StarCat 0.3"), err);
		assertEquals("WINDOW StarCat - -dash.sc", out.trim());
	}

	@Test
	void aGzippedCatalogNamedIsLoadedAndTitled() throws Exception
	{
		try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(dir.resolve("sol.sgz").toFile())))
		{
			gz.write(CATALOG.getBytes(StandardCharsets.UTF_8));
		}
		// The .sgz file is gzip-compressed, and it is expected to load like a plain catalog,
		// titled by the name as given.
		run("sol.sgz");
		assertEquals("WINDOW StarCat - sol.sgz", out.trim());
	}

	@Test
	void noArgumentLoadsTheMostRecentCatalogAgain() throws Exception
	{
		Files.writeString(dir.resolve("sol.sc"), CATALOG);
		run("sol.sc");
		// With no argument the program reopens the catalog that the first run remembered in the
		// shared preferences folder.
		run();
		// The remembered catalog is titled by its full real path, not the relative name used the
		// first time.
		assertEquals("WINDOW StarCat - " + dir.resolve("sol.sc").toRealPath(), out.trim());
		assertFalse(err.contains("Exception"), err);
	}
}
