package solvora.starcat.gui;

import static solvora.starcat.gui.Harness.*;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import solvora.starcat.model.Star;

/**
 * Run in a child JVM by QuitTest, since Quit ends the JVM: opens the catalog, changes it, quits
 * and gives the answer named by the second argument, saving to the third argument if there is one.
 */
public class QuitDriver
{
	public static void main(String[] args) throws Exception
	{
		start(new File(args[0]));
		onEdt(() -> { ((Star) system("A").get(0)).setMass(9); universe().notifyChangeListeners(); });
		if (args.length > 2)
		{
			// A third argument: the catalog has no file, the first Save chooser is cancelled, and
			// the second one picks that file.
			onEdt(() -> gui.setCatalogFile(null));
			perform(Tools.Type.QUIT);
			answer("Save changes?", "Yes");
			JDialog chooser = dialog("Save Star Catalog");
			onEdt(() -> find(chooser, JFileChooser.class).cancelSelection());
			waitFor(() -> !chooser.isShowing(), "chooser closed");
			if (!onEdt(() -> gui.getJFrame().isShowing() && Tools.getInstance().get(Tools.Type.SAVE_UNIVERSE).isEnabled()))
				System.exit(4);
		}
		perform(Tools.Type.QUIT);
		answer("Save changes?", args[1]);
		if (args.length > 2)
			choose(new File(args[2]));
		Thread.sleep(20000);
		System.exit(3);
	}
}
