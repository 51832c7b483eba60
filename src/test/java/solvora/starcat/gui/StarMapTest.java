/*
 * Drives the star map with synthetic mouse events and checks the results by painting the viewer
 * into an image and counting pixels of known colours. One program serves the whole class, and its
 * Viewer is kept in a static field. Before each test the selection is cleared and the view reset.
 * Screen positions come from at(), which projects a system through a fresh Projection centred on
 * the static center array. Any test that moves the viewer's centre must therefore keep center in
 * step and bring the view back to the origin before it ends.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvora.starcat.gui.Harness.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solvora.starcat.model.Star;
import solvora.starcat.model.Triple;

/** The star map's jobs, driven by mouse events on the real Viewer. */
class StarMapTest
{
	static Viewer v;
	static double[] center = new double[3];

	@BeforeAll
	static void startProgram() throws Exception
	{
		// System A sits at the origin, and the other systems come from STARS. The tests rely on C
		// being at (10, 0, 0) and D at (11, 2, 0), as the center values set below show.
		start(write("stars.sc", HEAD + system("A", 0, 0, 0, star("A star", 5778)) + STARS));
		v = viewer();
	}

	@BeforeEach
	void clean() throws Exception
	{
		onEdt(() -> { tree().clearSelection(); v.resetView(); });
	}

	/** Where the system is drawn, worked out with a projection set as the viewer's is. */
	static Point at(String name) throws Exception
	{
		return onEdt(() -> {
			Projection p = new Projection();
			p.setCenterXYZ(center[0], center[1], center[2]);
			Triple t = new Triple();
			// The viewer's centre pixel is half its width and half its height. The mapped
			// coordinates are truncated to whole pixels.
			p.map2d(v.getWidth() / 2.0, v.getHeight() / 2.0, system(name).getLocation(), t);
			return new Point((int) t.getX(), (int) t.getY());
		});
	}

	static void mouse(int id, Point p, int modifiers, int clicks, int button) throws Exception
	{
		// The popup-trigger flag is set only for button 3, which is how popup() raises the context
		// menu.
		onEdt(() -> v.dispatchEvent(new MouseEvent(v, id, 0, modifiers, p.x, p.y, clicks, button == MouseEvent.BUTTON3, button)));
	}

	static void click(Point p, int clicks) throws Exception
	{
		mouse(MouseEvent.MOUSE_CLICKED, p, 0, clicks, MouseEvent.BUTTON1);
	}

	static BufferedImage paint() throws Exception
	{
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
			v.paint(image.getGraphics());
			return image;
		});
	}

	/** Counts the pixels of the colour within the box around p. */
	static int count(BufferedImage image, Point p, int left, int right, Color color)
	{
		int n = 0;
		// The box reaches left pixels to the left of p, right pixels to the right, and 12 above
		// and below. Passing 0 and 80 searches only to the right of the star, where the hover test
		// looks for its yellow name.
		for (int x = p.x - left; x <= p.x + right; x++)
			for (int y = p.y - 12; y <= p.y + 12; y++)
				if (image.getRGB(x, y) == color.getRGB())
					n++;
		return n;
	}

	static List<String> selected() throws Exception
	{
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			TreePath[] paths = tree().getSelectionPaths();
			// getSelectionPaths gives null when nothing is selected, which leaves the list empty.
			if (paths != null)
				for (TreePath p : paths)
					names.add(((solvora.starcat.model.System) p.getLastPathComponent()).getName(null));
			names.sort(null);
			return names;
		});
	}

	@Test
	void starsAreColouredByTemperatureSizedByMagnitudeAndNamedOnHover() throws Exception
	{
		Star d = (Star) system("D").get(0);
		Point p = at("D");
		BufferedImage image = paint();
		int small = count(image, p, 12, 12, d.color());
		assertTrue(small > 0, "D drawn in its colour");
		assertEquals(0, count(image, p, 0, 80, Color.yellow), "no name before hovering");

		// The test expects a 3000 K star to be drawn in (160, 58, 46), and the far brighter
		// magnitude to cover more pixels.
		onEdt(() -> { d.setTemperature(3000); d.setAbsoluteMagnitude(-12); universe().notifyChangeListeners(); });
		image = paint();
		assertEquals(new Color(160, 58, 46), d.color());
		assertTrue(count(image, p, 12, 12, d.color()) > small, "brighter star drawn larger");

		mouse(MouseEvent.MOUSE_MOVED, p, 0, 0, MouseEvent.NOBUTTON);
		assertTrue(count(paint(), p, 0, 80, Color.yellow) > 0, "name shown on hover");
		// Moving the pointer to empty sky ends the hover, so later paints carry no name.
		mouse(MouseEvent.MOUSE_MOVED, new Point(5, 5), 0, 0, MouseEvent.NOBUTTON);
	}

	@Test
	void dragRotatesAndTheWheelZooms() throws Exception
	{
		String before = onEdt(v::getProjectionSettings);
		mouse(MouseEvent.MOUSE_PRESSED, new Point(100, 100), InputEvent.BUTTON1_DOWN_MASK, 1, MouseEvent.BUTTON1);
		// A 50-pixel drag to the right must leave the first part of the settings string unchanged.
		// It must also set the first number of the second part to 0.2.
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(150, 100), InputEvent.BUTTON1_DOWN_MASK, 0, MouseEvent.NOBUTTON);
		String rotated = onEdt(v::getProjectionSettings);
		assertEquals(before.split(";")[0], rotated.split(";")[0]);
		assertEquals(0.3 - 0.1, Double.parseDouble(rotated.split(";")[1].split(",")[0]), 1e-9);

		onEdt(() -> v.dispatchEvent(new MouseWheelEvent(v, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// One wheel unit must leave the third number of the first part at 660.
		assertEquals(660.0, Double.parseDouble(onEdt(v::getProjectionSettings).split(";")[0].split(",")[2]), 1e-9);
	}

	@Test
	void clicksSelectSystemsAndDistancesJoinTheNearOnes() throws Exception
	{
		Color distance = new Color(0xC0, 0x80, 0x40);
		click(at("C"), 1);
		click(at("D"), 1);
		click(at("A"), 1);
		assertEquals(List.of("A", "C", "D"), selected());
		BufferedImage image = paint();
		// C and D are sqrt(1 + 4), about 2.24, apart, so a line in the distance colour appears
		// near D.
		assertTrue(count(image, at("D"), 20, 20, distance) > 0, "C to D, 2.2 apart, is drawn");
		// A single click on a system that is already selected removes it from the selection.
		click(at("A"), 1);
		assertEquals(List.of("C", "D"), selected());

		// A plain click on empty sky clears the selection, while a shift-click there leaves it as
		// it is.
		click(new Point(5, 5), 1);
		assertEquals(List.of(), selected());
		click(at("B"), 1);
		mouse(MouseEvent.MOUSE_CLICKED, new Point(5, 5), InputEvent.SHIFT_DOWN_MASK, 1, MouseEvent.BUTTON1);
		assertEquals(List.of("B"), selected());
	}

	@Test
	void doubleClickMovesTheCentreThereAndBack() throws Exception
	{
		Point middle = onEdt(() -> new Point(v.getWidth() / 2, v.getHeight() / 2));
		click(at("D"), 2);
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("D"), "D at the centre");
		click(new Point(5, 5), 2);
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("A"), "origin at the centre");
		Thread.sleep(1000);
	}

	@Test
	void recentringKeepsTheSelectionTheDistancesAndTheExpandedRows() throws Exception
	{
		Point middle = onEdt(() -> new Point(v.getWidth() / 2, v.getHeight() / 2));
		onEdt(() -> tree().expandRow(0));
		click(at("C"), 1);
		click(at("D"), 1);
		click(at("D"), 2);
		// After the double-click D is at the centre, so center takes D's coordinates to keep at()
		// correct for the popup on C.
		center = new double[] { 11, 2, 0 };
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("D"), "D at the centre");
		Thread.sleep(1000);
		popup(at("C"), "Set center");
		center = new double[] { 10, 0, 0 };
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("C"), "C at the centre");
		Thread.sleep(1000);
		popup(new Point(5, 5), "Reset center");
		center = new double[3];
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("A"), "origin at the centre");
		Thread.sleep(1000);
		// Three recentrings must not change the selection, the expanded first row or the C to D
		// line.
		assertEquals(List.of("C", "D"), selected());
		assertTrue(onEdt(() -> tree().isExpanded(0)));
		assertTrue(count(paint(), at("D"), 20, 20, new Color(0xC0, 0x80, 0x40)) > 0, "C to D still drawn");
	}

	/** The showing menu item with the text, among the popup menus of the window. */
	static JMenuItem menuItem(Window w, String text)
	{
		return find(w, JMenuItem.class, i -> i.isShowing() && text.equals(i.getText()));
	}

	static void popup(Point p, String choice) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON3_DOWN_MASK, 1, MouseEvent.BUTTON3);
		// found is filled inside the polled lambda, and its first item is clicked once any window
		// shows a matching item.
		List<JMenuItem> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (menuItem(w, choice) != null)
					found.add(menuItem(w, choice));
			return !found.isEmpty();
		}, "popup item " + choice);
		// Clearing the selected path closes the popup, so it cannot catch later events.
		onEdt(() -> { found.get(0).doClick(); MenuSelectionManager.defaultManager().clearSelectedPath(); });
	}

	@Test
	void contextMenuSetsAndResetsTheCentreAndRangeFollowsIt() throws Exception
	{
		FilterPane pane = find(gui.getContentPane(), FilterPane.class);
		List<JTextField> fields = all(pane, JTextField.class);
		Point middle = onEdt(() -> new Point(v.getWidth() / 2, v.getHeight() / 2));
		try
		{
			popup(at("D"), "Set center");
			center = new double[] { 11, 2, 0 };
			waitFor(() -> v.systemAt(middle.x, middle.y) == system("D"), "D at the centre");
			// The test uses fields 9 and 10 as the minimum and maximum range. A range of 0 to 3
			// around D keeps D itself and C, about 2.24 away.
			onEdt(() -> { fields.get(9).setText("0"); fields.get(10).setText("3"); });
			assertEquals(List.of("C", "D"), listed());

			popup(new Point(5, 5), "Reset center");
			center = new double[3];
			// Resetting the centre makes the range count from the origin again, where the test
			// expects A and B within 3.
			assertEquals(List.of("A", "B"), listed());
		}
		finally
		{
			// Emptying both fields in finally stops the range from hiding systems in later tests,
			// even after a failed assertion.
			onEdt(() -> { fields.get(9).setText(""); fields.get(10).setText(""); });
		}
		assertEquals(4, listed().size());
		waitFor(() -> v.systemAt(middle.x, middle.y) == system("A"), "origin at the centre");
		Thread.sleep(1000);
	}
}
