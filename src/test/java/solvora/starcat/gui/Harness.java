package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import solvora.starcat.Main;
import solvora.starcat.model.Universe;

/**
 * Runs the real program in this test JVM (one window per JVM, as the program allows) and plays
 * the user: it answers dialogs, picks files and types into prompts.
 */
class Harness
{
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<starcat version=\"2.0\">\n";

	/** B, C and D: B within 3 of the origin, C and D within 3 of each other, near (10,0,0). */
	static final String STARS = system("B", 2, 1, 0, star("B star", 3000))
			+ system("C", 10, 0, 0, star("C star", 9000))
			+ system("D", 11, 2, 0, star("D star", 20000)) + "</starcat>\n";

	/** A at the origin, with a star and a planet, then B, C and D. */
	static final String CATALOG = HEAD
			+ system("A", 0, 0, 0, "<body type=\"star\"><names><name>A star</name></names><mass>1</mass>"
					+ "<radius>1</radius><temperature>5778</temperature><absmag>4.8</absmag>"
					+ "<body type=\"satellite\"><names><name>A planet</name></names><mass>1</mass>"
					+ "<radius>1</radius><orbitalperiod>1</orbitalperiod></body></body>")
			+ STARS;

	static GUI gui;

	static String system(String name, double x, double y, double z, String bodies)
	{
		return "<system x=\"" + x + "\" y=\"" + y + "\" z=\"" + z + "\"><names><name>" + name
				+ "</name></names>" + bodies + "</system>\n";
	}

	static String star(String name, double temperature)
	{
		return "<body type=\"star\"><names><name>" + name + "</name></names><mass>0.5</mass>"
				+ "<radius>0.5</radius><temperature>" + temperature + "</temperature><absmag>-2</absmag></body>";
	}

	static File write(String name, String text) throws IOException
	{
		File file = new File(Files.createTempDirectory("starcat").toFile(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	static GUI start(File... catalogs) throws Exception
	{
		return start(Arrays.stream(catalogs).map(File::getPath).toArray(String[]::new));
	}

	/** Starts the program as Main does, with empty preferences, and waits for the catalogs. */
	static GUI start(String... catalogs) throws Exception
	{
		Preferences.userNodeForPackage(Main.class).clear();
		gui = new GUI(List.of(catalogs));
		SwingUtilities.invokeAndWait(gui);
		if (catalogs.length > 0)
			waitFor(() -> loaded(catalogs[catalogs.length - 1]), "catalog loaded");
		return gui;
	}

	/** True once the title names the catalog and its loading has handed the listeners back. */
	static boolean loaded(String name)
	{
		return gui.getJFrame().getTitle().endsWith(name) && universe().getChangeListeners().length > 0;
	}

	static Universe universe()
	{
		return gui.getUniverse();
	}

	/** Loads a catalog afresh, the way File > Open does once a file is chosen. */
	static void load(File file) throws Exception
	{
		onEdt(() -> { universe().clear(); gui.setFrameTitle(null); gui.loadStarCatalogs(file); });
		waitFor(() -> loaded(file.toString()), "loaded " + file);
	}

	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T onEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try { result.set(c.call()); } catch (Exception x) { throw new RuntimeException(x); }
		});
		return result.get();
	}

	/** Performs a tool action from the event thread, as a menu click does; it may block on a dialog. */
	static void perform(Tools.Type type)
	{
		SwingUtilities.invokeLater(() -> Tools.getInstance().get(type).actionPerformed(null));
	}

	static void waitFor(BooleanSupplier condition, String what) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			SwingUtilities.invokeAndWait(() -> {});
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("Timed out waiting for: " + what);
	}

	/** Every component of the type below root, in the order they are laid out. */
	static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The first component of the type below root that passes the test, or null. */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		return all(root, type).stream().filter(test).findFirst().orElse(null);
	}

	static <T extends Component> T find(Container root, Class<T> type)
	{
		return find(root, type, c -> true);
	}

	static AbstractButton button(Container root, String text)
	{
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits for a showing dialog with the given title and returns it. */
	static JDialog dialog(String title) throws Exception
	{
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					found.set((JDialog) w);
			return found.get() != null;
		}, "dialog '" + title + "' among " + Arrays.toString(Window.getWindows()));
		return found.get();
	}

	/** Answers the dialog with the given title by clicking one of its buttons. */
	static void answer(String title, String buttonText) throws Exception
	{
		JDialog d = dialog(title);
		onEdt(() -> button(d, buttonText).doClick());
		waitFor(() -> !d.isShowing(), "dialog '" + title + "' closed");
	}

	/** Types the text into the prompt with the given title and presses OK. */
	static void type(String title, String text) throws Exception
	{
		JDialog d = dialog(title);
		onEdt(() -> { find(d, JTextField.class).setText(text); button(d, "OK").doClick(); });
		waitFor(() -> !d.isShowing(), "prompt closed");
	}

	/** Picks the file in the showing file chooser. */
	static void choose(File file) throws Exception
	{
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class) != null)
					found.set(find(w, JFileChooser.class));
			return found.get() != null;
		}, "file chooser");
		onEdt(() -> { found.get().setSelectedFile(file); found.get().approveSelection(); });
	}

	static JTree tree()
	{
		return find(gui.getContentPane(), JTree.class);
	}

	static Viewer viewer()
	{
		return find(gui.getContentPane(), Viewer.class);
	}

	static solvora.starcat.model.System system(String name)
	{
		for (solvora.starcat.model.System s : universe().getAllSystems())
			if (name.equals(s.getName(null)))
				return s;
		throw new AssertionError("No system " + name);
	}

	/** The preferred names of the systems the tree lists, in order. */
	static List<String> listed() throws Exception
	{
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (solvora.starcat.model.System s : universe().getVisibleSystems())
				names.add(s.getName(null));
			return names;
		});
	}
}
