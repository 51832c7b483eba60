/*
 * Exercises the View and Help menus by clicking their items in the running window. It checks the
 * viewer, the frame, the content pane and the remembered settings. Items are looked up by menu
 * text and item text on the frame's current menu bar on every call, because full screen can
 * replace the frame. Remembered state is read from a new Menubar built for the same gui.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvora.starcat.gui.Harness.*;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The View and Help menus' jobs, through the real window. */
class ViewMenuTest
{
	@BeforeAll
	static void startProgram() throws Exception
	{
		start(write("four.sc", CATALOG));
	}

	static JMenuItem item(JMenuBar bar, String menu, String text)
	{
		// getMenu and getItem give null for entries that are not menus or are separators, hence
		// the checks. A missing item fails the test.
		for (int m = 0; m < bar.getMenuCount(); m++)
		{
			JMenu jm = bar.getMenu(m);
			if (jm != null && menu.equals(jm.getText()))
				for (int i = 0; i < jm.getItemCount(); i++)
					if (jm.getItem(i) != null && text.equals(jm.getItem(i).getText()))
						return jm.getItem(i);
		}
		throw new AssertionError("No menu item " + menu + " > " + text);
	}

	static JMenuItem item(String menu, String text)
	{
		return item(gui.getJFrame().getJMenuBar(), menu, text);
	}

	static void drag(Viewer v, int dx) throws Exception
	{
		onEdt(() -> {
			// Press and drag are sent in one block. Moving dx pixels is enough to change the
			// projection, which is all the callers check.
			v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
			v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 100 + dx, 110, 0, false, MouseEvent.NOBUTTON));
		});
	}

	@Test
	void resetReturnsToTheViewLastRedefined() throws Exception
	{
		Viewer v = viewer();
		String initial = onEdt(v::getProjectionSettings);
		drag(v, 50);
		assertNotEquals(initial, onEdt(v::getProjectionSettings));
		onEdt(() -> item("View", "Reset").doClick());
		assertEquals(initial, onEdt(v::getProjectionSettings));

		drag(v, 80);
		// Redefine makes the dragged view the one that Reset goes back to.
		onEdt(() -> item("View", "Redefine").doClick());
		String redefined = onEdt(v::getProjectionSettings);
		drag(v, 30);
		onEdt(() -> item("View", "Reset").doClick());
		assertEquals(redefined, onEdt(v::getProjectionSettings));
	}

	@Test
	void fullScreenTogglesAndBack() throws Exception
	{
		GraphicsDevice gd = gui.getJFrame().getGraphicsConfiguration().getDevice();
		JFrame windowed = gui.getJFrame();
		String title = windowed.getTitle();
		onEdt(() -> item("View", "Full screen").doClick());
		// Where full screen is unsupported, the test checks only the return to a decorated window
		// that is showing.
		if (gd.isFullScreenSupported())
		{
			assertSame(gui.getJFrame(), gd.getFullScreenWindow());
			assertTrue(gui.getJFrame().isUndecorated());
		}
		onEdt(() -> item("View", "Full screen").doClick());
		assertNull(gd.getFullScreenWindow());
		assertFalse(gui.getJFrame().isUndecorated());
		assertTrue(gui.getJFrame().isShowing());
		if (gd.isFullScreenSupported())
			assertNotEquals(windowed, gui.getJFrame());
		assertTrue(title.endsWith("four.sc"), title);
		assertEquals(title, gui.getJFrame().getTitle());
	}

	@Test
	void showDataHidesAndShowsTheLeftPaneAndIsRemembered() throws Exception
	{
		onEdt(() -> item("View", "Show data").doClick());
		assertNull(find(gui.getContentPane(), Editor.class));
		// A fresh Menubar reads the remembered setting, so its unticked box stands for what the
		// next start shows.
		assertFalse(item(onEdt(() -> new Menubar(gui)), "View", "Show data").isSelected());
		assertNull(find(gui.getContentPane(), Editor.class), "the next start hides it too");
		onEdt(() -> item("View", "Show data").doClick());
		assertNotNull(find(gui.getContentPane(), Editor.class));
		assertTrue(item(onEdt(() -> new Menubar(gui)), "View", "Show data").isSelected());
	}

	@Test
	void autoOpenPropertiesOpensTheEditorOnSelection() throws Exception
	{
		// The editor starts with no entity and nothing selected, so the first selection begins
		// from a closed editor.
		onEdt(() -> { tree().clearSelection(); PropertyEditor.get(universe()).setEntity(null); });
		onEdt(() -> tree().setSelectionRow(1));
		// With auto-open off, selecting row 1 must not show the editor.
		assertFalse(PropertyEditor.isVisible(null));
		onEdt(() -> { item("View", "Auto-open properties").doClick(); tree().setSelectionRow(2); });
		// Row 2 is system C, and with auto-open on, selecting it shows the editor for C.
		assertTrue(PropertyEditor.isVisible(system("C")));
		// Switching auto-open off and clearing the selection undoes this test's changes.
		onEdt(() -> { item("View", "Auto-open properties").doClick(); tree().clearSelection(); });
	}

	@Test
	void viewTogglesAreRememberedForTheNextStart() throws Exception
	{
		String[] toggles = { "Anti-aliased", "Grid", "Distances", "Routes", "Boundaries" };
		for (String toggle : toggles)
		{
			boolean was = item("View", toggle).isSelected();
			// Each toggle is flipped once and left that way, and a Menubar built afterwards must
			// show the flipped state.
			onEdt(() -> item("View", toggle).doClick());
			JMenuBar next = onEdt(() -> new Menubar(gui));
			assertEquals(!was, item(next, "View", toggle).isSelected(), toggle);
		}
	}

	@Test
	void homePageAsksTheBrowser() throws Exception
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// System.err is swapped for a buffer so that the browser message can be awaited. It is
		// restored in finally even if the wait fails.
		System.setErr(new PrintStream(err, true));
		try
		{
			onEdt(() -> item("Help", "Home page (web)").doClick());
			waitFor(() -> err.toString().contains("Asking your web browser to visit http://starcat-home.example/"), "browser asked");
		}
		finally
		{
			System.setErr(old);
		}
	}

	@Test
	void aboutShowsTheSplashWithVersionAndAClickClosesIt() throws Exception
	{
		onEdt(() -> item("Help", "About StarCat\u2026").doClick());
		Frame about = null;
		for (Window w : Window.getWindows())
			if (w instanceof Frame && "About StarCat".equals(((Frame) w).getTitle()) && w.isShowing())
				about = (Frame) w;
		assertNotNull(about);
		JLabel splash = find(about, JLabel.class);
		BufferedImage image = (BufferedImage) ((ImageIcon) splash.getIcon()).getImage();
		int white = 0;
		// The box from x 218 to 259 and y 176 to 199 holds 42 × 24 = 1008 pixels. More than 20
		// pure white ones count as drawn version text.
		for (int x = 218; x < 260; x++)
			for (int y = 176; y < 200; y++)
				if (image.getRGB(x, y) == 0xFFFFFFFF)
					white++;
		assertTrue(white > 20, "version text drawn: " + white);
		onEdt(() -> splash.dispatchEvent(new MouseEvent(splash, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		// A click at (5, 5) on the splash label must hide the About frame.
		assertFalse(about.isShowing());
	}
}
