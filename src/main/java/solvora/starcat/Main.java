/*
 * Parses command-line arguments, prints version or help text to standard error when asked, and
 * then starts the Swing GUI with any catalog paths it collected. Msg.init runs first because the
 * error paths below look up messages through Msg.get. Help and version each suppress the GUI,
 * unless --gui is also given or at least one file argument is present. So "-V cat.xml" prints the
 * version and still opens the window.
 */
package solvora.starcat;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import solvora.starcat.gui.GUI;
import solvora.starcat.i18n.Msg;

public class Main
{
	public static final String VERSION = "0.3";
	public static final String VERDATE = "20-Jul-2011";

	public static void main(String[] args)
	{
		Msg.init("starcat");
		// Stays null when no file arguments are given, so GUI receives null rather than an empty
		// list.
		List<String> files = null;
		boolean startGUI = true;
		boolean acceptFlags = true;
		boolean wantHelp = false;
		boolean wantVersion = false;
		boolean forceGUI = false;
		for(final String arg : args)
		{
			// After "--", arguments that begin with a dash fall through to the file branch. Before
			// it, a dash argument that matches none of the flags below is dropped and is not
			// treated as a file.
			if(acceptFlags && arg.startsWith("-"))
			{
				if(arg.equals("--"))
				{
					acceptFlags = false;
					continue;
				}
				if(arg.equals("-H") || arg.equals("--help"))
				{
					startGUI = false;
					wantHelp = true;
					continue;
				}
				if(arg.equals("-V") || arg.equals("--version"))
				{
					startGUI = false;
					wantVersion = true;
					continue;
				}
				if(arg.equals("-G") || arg.equals("--gui"))
				{
					forceGUI = true;
					continue;
				}
			}
			else
			{
				if(files == null)
					files = new ArrayList<String>();
				files.add(arg);
			}
		}
		if(wantHelp || wantVersion)
		{
			// The header line is shared: -V prints only this line, and -H prints it followed by
			// the usage text.
			System.err.println("StarCat "+VERSION+" ("+VERDATE+")");
			if(wantHelp)
			{
				System.err.println("Copyright (c) 2010,2011 Example Software Ltd");
				System.err.println("All rights reserved");
				System.err.println();
				System.err.println("StarCat is licensed to you as-is for non-commercial use only.");
				System.err.println("Plans are for the software go be licensed under the GPLv3+ at");
				System.err.println("some point in the not too distant future (maybe in early 2012)");
				System.err.println("");
				System.err.println("For latest version, documentation, and license info, please");
				System.err.println("visit http://www.vendor.example/starcat.html");
				System.err.println();
				System.err.println("Optional command line arguments:");
				System.err.println();
				System.err.println("  -G, --gui         Start the GUI even if one of the flags");
				System.err.println("                    below was encountered on the command line");
				System.err.println("  -V, --version     StarCat's version and released date");
				System.err.println("  -H, --help        This message");
				System.err.println("  --                Stop interpreting arguments beginning");
				System.err.println("                    with a dash ('-') as special flags");
				System.err.println();
				System.err.println("Anything else on the command line is considered to be a star");
				System.err.println("catalog to be loaded when the program starts. Star catalogs");
				System.err.println("are optionally gzip-compressed XML files. The XML schema is");
				System.err.println("subject to change and not intended at this time for general");
				System.err.println("consumption.");
				System.err.println();
				System.err.println("StarCat requires a high-performing release of Java 1.6+");
			}
		}
		if(startGUI || forceGUI || files != null)
		{
			// Only exceptions thrown while constructing GUI or queueing it reach these handlers.
			// Anything thrown later on the event thread does not.
			try
			{
				SwingUtilities.invokeLater(new GUI(files));
			}
			catch(HeadlessException noGUI)
			{
				System.err.println(Msg.get("nogfx"));
				System.err.println(noGUI.getMessage());
			}
			catch(InternalError badGUI)
			{
				System.err.println(Msg.get("badgfx"));
				System.err.println(badGUI.getMessage());
			}
		}
	}
}
