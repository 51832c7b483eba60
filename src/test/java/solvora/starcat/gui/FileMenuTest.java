/*
 * Drives each File menu action in one program instance started on the four-system catalog. perform
 * queues an action on the event thread and returns at once, since most actions block in a modal
 * dialog. The test then finds and answers that dialog from its own thread through Harness. All
 * tests share one window and universe, so each first loads or clears the catalog it needs instead
 * of relying on test order. edit changes star A's mass and notifies the listeners; that is what
 * makes the catalog dirty and enables Save.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvora.starcat.gui.Harness.*;

import java.awt.event.FocusEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import solvora.starcat.model.Star;

/** The File menu's jobs, through the real window and its actions. */
class FileMenuTest
{
	static File catalog;

	@BeforeAll
	static void startProgram() throws Exception
	{
		catalog = write("four.sc", CATALOG);
		start(catalog);
	}

	static Star starOf(String system)
	{
		return (Star) system(system).get(0);
	}

	/** Changes a star's mass as the property editor does: the entity, then the listeners. */
	static void edit(double mass) throws Exception
	{
		onEdt(() -> { starOf("A").setMass(mass); universe().notifyChangeListeners(); });
	}

	static boolean saveEnabled()
	{
		return Tools.getInstance().get(Tools.Type.SAVE_UNIVERSE).isEnabled();
	}

	@Test
	void newAsksFirstWhenThereAreChanges() throws Exception
	{
		load(catalog);
		edit(2);
		perform(Tools.Type.NEW_UNIVERSE);
		// "No" keeps all four systems; "Yes" then empties the catalog and resets the title to the
		// bare program name.
		answer("Discard changes?", "No");
		assertEquals(4, universe().size());
		perform(Tools.Type.NEW_UNIVERSE);
		answer("Discard changes?", "Yes");
		waitFor(() -> universe().size() == 0, "emptied");
		assertEquals("StarCat", gui.getJFrame().getTitle());
	}

	@Test
	void openLoadsTheChosenFileAndReportsABrokenOne() throws Exception
	{
		// Emptied first so that the four systems counted afterwards can only come from this open.
		onEdt(() -> universe().clear());
		perform(Tools.Type.OPEN_UNIVERSE);
		assertNotNull(button(dialog("Open Star Catalog"), "Open"));
		choose(catalog);
		waitFor(() -> loaded(catalog.toString()) && universe().size() == 4, "opened");

		File broken = write("broken.sc", "this is not a catalog");
		perform(Tools.Type.OPEN_UNIVERSE);
		choose(broken);
		JDialog d = dialog("Failed to load Star Catalog");
		String message = onEdt(() -> find(d, JOptionPane.class).getMessage().toString());
		// The broken file is expected to be reported in an error dialog whose message says it is
		// not XML.
		assertTrue(message.contains("Not XML"), message);
		answer("Failed to load Star Catalog", "OK");
	}

	@Test
	void openRecentListsTenNewestFirstAndLoadsTheChoice() throws Exception
	{
		Recent recent = Recent.getInstance();
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 12; i++)
			files.add(write("cat" + i + ".sc", CATALOG).getCanonicalFile());
		// Twelve files are added in order, then file 5 again. With room for ten, newest first, 5
		// moves to the front instead of appearing twice, 11 follows, and 0 and 1 drop off the end.
		onEdt(() -> { files.forEach(recent::add); recent.add(files.get(5)); });

		List<File> kept = recent.getFiles();
		assertEquals(10, kept.size());
		assertEquals(files.get(5), kept.get(0));
		assertEquals(files.get(11), kept.get(1));
		assertFalse(kept.contains(files.get(0)));
		assertEquals(10, kept.stream().distinct().count());
		// A menu item shows the file name without its extension.
		assertEquals("cat5", recent.getItem(0).getText());

		onEdt(() -> universe().clear());
		// Item 1 is cat11, the second newest, once cat5 has moved to the front.
		onEdt(() -> recent.getItem(1).doClick());
		waitFor(() -> loaded("cat11.sc") && universe().size() == 4, "recent file loaded");
	}

	@Test
	void loadFromUrlAsksAgainAfterAMalformedOneAndReplacesTheCatalog() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/three.sc", exchange -> {
			// Serves only B, C and D, so a catalog that replaced the old one shows three tree
			// rows.
			byte[] body = (HEAD + STARS).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/three.sc";
			load(catalog);
			List<Boolean> told = new CopyOnWriteArrayList<>();
			// Records, for each change notice, whether it arrived on the event thread.
			ChangeListener listener = e -> told.add(SwingUtilities.isEventDispatchThread());
			onEdt(() -> universe().addChangeListener(listener));
			perform(Tools.Type.LOAD_UNIVERSE);
			dialog("Load Star Catalog");
			// onEdt still runs while the modal prompt is up, since a modal dialog pumps events;
			// the event thread's stack then shows showInputDialog beneath it.
			Thread eventThread = onEdt(() -> Thread.currentThread());
			assertTrue(Arrays.stream(eventThread.getStackTrace()).anyMatch(f -> "showInputDialog".equals(f.getMethodName())),
					"the prompt is shown on the event thread");
			// A malformed URL brings the same prompt back, so the same title is typed into twice.
			type("Load Star Catalog", "no url at all");
			type("Load Star Catalog", url);
			waitFor(() -> loaded(url) && tree().getRowCount() == 3, "loaded from " + url);
			assertEquals(List.of("B", "C", "D"), listed());
			onEdt(() -> universe().removeChangeListener(listener));
			// Exactly two notices are expected: one when the catalog is cleared and one when
			// loading ends.
			assertEquals(List.of(true, true), told, "cleared, then loaded, each told on the event thread");
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void saveWritesTheCurrentFileAndLeavesTheCatalogClean() throws Exception
	{
		File file = write("saved.sc", CATALOG);
		load(file);
		// A freshly loaded catalog starts clean, so Save is off until the first change.
		assertFalse(saveEnabled());
		edit(3);
		waitFor(FileMenuTest::saveEnabled, "Save enabled by a change");
		perform(Tools.Type.SAVE_UNIVERSE);
		waitFor(() -> !saveEnabled(), "Save disabled once saved");
		// Mass 3 is written as the double 3.0.
		assertTrue(Files.readString(file.toPath()).contains("<mass>3.0</mass>"));
		assertFalse(universe().isDirty());
		edit(4);
		waitFor(FileMenuTest::saveEnabled, "Save enabled by the next change");
	}

	@Test
	void saveWithoutAFileAsksForOneAndConfirmsOverwriting() throws Exception
	{
		load(catalog);
		File target = write("target.sc", "old");
		// With no current file, Save asks for one as Save As does; the target already exists, so
		// overwriting is confirmed.
		onEdt(() -> gui.setCatalogFile(null));
		edit(5);
		perform(Tools.Type.SAVE_UNIVERSE);
		assertNotNull(button(dialog("Save Star Catalog"), "Save"));
		choose(target);
		answer("Overwrite File?", "Yes");
		waitFor(() -> target.equals(gui.getCatalogFile()), "saved to the chosen file");
		assertTrue(Files.readString(target.toPath()).contains("<mass>5.0</mass>"));
	}

	@Test
	void savingLeavesThePropertyEditorOnItsOwnStarsValues() throws Exception
	{
		load(write("shown.sc", CATALOG));
		edit(8);
		PropertyEditor editor = onEdt(() -> PropertyEditor.get(universe()));
		onEdt(() -> editor.setEntity(starOf("A")));
		perform(Tools.Type.SAVE_UNIVERSE);
		waitFor(() -> !saveEnabled(), "saved");
		JTextField mass = onEdt(() -> find(editor, JTextField.class, f -> "mass".equals(f.getName())));
		// After saving, the editor still shows the star's own value, 8.0, and committing that
		// unchanged value again must not make the catalog dirty.
		assertEquals("8.0", mass.getText());
		onEdt(() -> mass.dispatchEvent(new FocusEvent(mass, FocusEvent.FOCUS_LOST)));
		assertFalse(onEdt(() -> universe().isDirty() || saveEnabled()));
		// Leaves the shared editor without an entity for the tests that follow.
		onEdt(() -> editor.setEntity(null));
	}

	@Test
	void saveAsAlwaysAsksAndKeepsTheCurrentFile() throws Exception
	{
		load(catalog);
		edit(6);
		File target = write("copy.sc", "old");
		perform(Tools.Type.SAVE_AS_UNIVERSE);
		choose(target);
		answer("Overwrite File?", "No");
		// "No" leaves the target as it was.
		assertEquals("old", Files.readString(target.toPath()));
		perform(Tools.Type.SAVE_AS_UNIVERSE);
		choose(target);
		answer("Overwrite File?", "Yes");
		// More than 100 bytes shows the catalog has replaced the three-byte "old".
		waitFor(() -> target.length() > 100, "written");
		assertTrue(Files.readString(target.toPath()).contains("<mass>6.0</mass>"));
		// Save As writes a copy only: the window keeps its own file and the catalog stays dirty.
		assertEquals(catalog, gui.getCatalogFile());
		assertTrue(universe().isDirty());
	}

	@Test
	void closeEmptiesACleanCatalogWithoutAsking() throws Exception
	{
		load(catalog);
		// Called straight on the event thread, not queued, since a clean catalog brings up no
		// dialog, so the checks below see the result.
		onEdt(() -> Tools.getInstance().get(Tools.Type.CLOSE_UNIVERSE).actionPerformed(null));
		assertEquals(0, universe().size());
		assertEquals("StarCat", gui.getJFrame().getTitle());
	}

	@Test
	void quitCancelledKeepsTheWindow() throws Exception
	{
		load(catalog);
		edit(7);
		perform(Tools.Type.QUIT);
		// Cancel keeps the window open; any answer that quits would end this JVM.
		answer("Save changes?", "Cancel");
		assertTrue(gui.getJFrame().isShowing());
	}
}
