package solvora.starcat;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Run in a child JVM by MainTest: starts Main with the given arguments, waits for a catalog to
 * load or a dialog to show, then prints the title of every showing window and exits.
 */
public class MainDriver
{
	public static void main(String[] args) throws Exception
	{
		Main.main(args);
		SwingUtilities.invokeAndWait(() -> {});
		for (int i = 0; i < 200 && Frame.getFrames().length > 0 && !settled(); i++)
			Thread.sleep(50);
		for (Window w : Window.getWindows())
			if (w.isShowing())
				System.out.println("WINDOW " + title(w));
		System.exit(0);
	}

	static boolean settled()
	{
		for (Window w : Window.getWindows())
			if (w.isShowing() && (w instanceof Dialog || title(w).startsWith("StarCat - ")))
				return true;
		return false;
	}

	static String title(Window w)
	{
		return w instanceof Frame ? ((Frame) w).getTitle() : ((Dialog) w).getTitle();
	}
}
