package solvora.starcat.gui;

import static solvora.starcat.gui.Harness.*;

import java.io.File;

import solvora.starcat.model.Star;

/**
 * Run in a child JVM by QuitTest, since Quit ends the JVM: opens the catalog, changes it, quits
 * and gives the answer named by the second argument.
 */
public class QuitDriver
{
	public static void main(String[] args) throws Exception
	{
		start(new File(args[0]));
		onEdt(() -> { ((Star) system("A").get(0)).setMass(9); universe().notifyChangeListeners(); });
		perform(Tools.Type.QUIT);
		answer("Save changes?", args[1]);
		Thread.sleep(20000);
		System.exit(3);
	}
}
