/*
 * Runs the program's quit path in a separate JVM, because quitting ends the JVM, and checks what
 * it leaves on disk. Each test writes Harness.CATALOG to quit.sc and passes the dialog answer and
 * any save-to paths to QuitDriver. It then reads the catalog back once the child has exited with
 * status 0. Preferences go to a fresh temporary directory, so no run sees or changes the user's
 * own settings.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Quit ends the JVM, so the program runs in a child JVM with preferences of its own. */
class QuitTest
{
	static String quit(String answer, File catalog, Path prefs, String... saveTo) throws Exception
	{
		// Setting java.util.prefs.userRoot to the temporary directory keeps the child's
		// preferences there. The driver receives the catalog path, then the answer, then each
		// save-to path.
		List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + prefs, QuitDriver.class.getName(), catalog.getPath(), answer));
		command.addAll(List.of(saveTo));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(prefs.resolve("out.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program ends");
		// If the child exits non-zero, its combined output becomes the failure message.
		assertEquals(0, p.exitValue(), Files.readString(prefs.resolve("out.log")));
		return Files.readString(catalog.toPath());
	}

	@Test
	void quitYesSavesAndRemembersTheWindowAndView() throws Exception
	{
		File catalog = Harness.write("quit.sc", Harness.CATALOG);
		Path prefs = Files.createTempDirectory("prefs");
		assertTrue(quit("Yes", catalog, prefs).contains("<mass>9.0</mass>"));
		String kept = Files.readString(prefs.resolve(".java/.userPrefs/solvora/starcat/prefs.xml"));
		assertTrue(kept.contains("window-main-xywh") && kept.contains("current-view"), kept);
	}

	@Test
	void quitYesWithoutAFileEndsOnlyOnceTheCatalogIsSaved() throws Exception
	{
		File catalog = Harness.write("quit.sc", Harness.CATALOG);
		File chosen = new File(catalog.getParentFile(), "chosen.sc");
		// With a save-to path given, the original file stays exactly as written and the chosen
		// file receives the mass of 9.0.
		assertEquals(Harness.CATALOG, quit("Yes", catalog, Files.createTempDirectory("prefs"), chosen.getPath()));
		assertTrue(Files.readString(chosen.toPath()).contains("<mass>9.0</mass>"));
	}

	@Test
	void quitNoEndsWithoutWriting() throws Exception
	{
		File catalog = Harness.write("quit.sc", Harness.CATALOG);
		assertEquals(Harness.CATALOG, quit("No", catalog, Files.createTempDirectory("prefs")));
	}
}
