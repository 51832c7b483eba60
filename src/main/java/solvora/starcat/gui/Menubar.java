/*
 * Builds the main window's menu bar of File, Edit, View, Tool and Help menus, with every entry
 * made from an action that the shared Tools instance supplies for a Tools.Type. The View
 * checkboxes are primed from stored Options, and each persisted display toggle except auto-open
 * also pushes its stored value into the GUI, so the window starts out matching the menu. Platform
 * detection only decides whether a glue component pushes Help to the far right.
 */
package solvora.starcat.gui;

import java.awt.Desktop;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** StarCat's MenuBar. */
class Menubar extends JMenuBar {
	/** Constructs a MenuBar for StarCat's primary window.
	 * This method relies upon the Tools class for tools that may be in the menu,
	 * and uses information from the given GUI instance of the running window.
	 * @param gui A GUI. */
	Menubar(final GUI gui) {
		final String platform = System.getProperty("os.name").toLowerCase();
		// True when the lowercased os.name contains any of the three substrings "macintosh",
		// "apple" or "osx"; it is only used where the Help menu is added.
		final boolean helpAtExtremeRight = platform.indexOf("macintosh") > -1 || platform.indexOf("apple") > -1 || platform.indexOf("osx") > -1;
		// Items are built from the objects tools.get returns, and each call with the same type
		// gives the item that type's action, so enabling or disabling that action later also
		// changes the menu items bound to it.
		final Tools tools = Tools.getInstance();
		JMenu m;
		JCheckBoxMenuItem c;

		m = new JMenu("File");
		m.setMnemonic('F');
		m.add(new JMenuItem(tools.get(Tools.Type.NEW_UNIVERSE)));
		m.add(new JMenuItem(tools.get(Tools.Type.OPEN_UNIVERSE)));
		// The recent-files entry is supplied by Recent, which receives both the GUI and this menu
		// bar.
		m.add(Recent.getInstance(gui, this));
		m.add(new JMenuItem(tools.get(Tools.Type.LOAD_UNIVERSE)));
		m.add(new JMenuItem(tools.get(Tools.Type.REVERT_UNIVERSE)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.SAVE_UNIVERSE)));
		m.add(new JMenuItem(tools.get(Tools.Type.SAVE_AS_UNIVERSE)));
		m.add(new JMenuItem(tools.get(Tools.Type.CLOSE_UNIVERSE)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.IMPORT)));
		m.add(new JMenuItem(tools.get(Tools.Type.EXPORT)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.REPORT)));
		m.add(new JMenuItem(tools.get(Tools.Type.PRINT)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.QUIT)));
		add(m);

		m = new JMenu("Edit");
		m.setMnemonic('E');
		m.add(new JMenuItem(tools.get(Tools.Type.CREATE_ROUTE)));
		m.add(new JMenuItem(tools.get(Tools.Type.MODIFY_ROUTE)));
		m.add(new JMenuItem(tools.get(Tools.Type.REMOVE_ROUTE)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.CREATE_BOUNDARY_EDGE)));
		m.add(new JMenuItem(tools.get(Tools.Type.MODIFY_BOUNDARY_EDGE)));
		m.add(new JMenuItem(tools.get(Tools.Type.REMOVE_BOUNDARY_EDGE)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.CREATE_BOUNDARY)));
		m.add(new JMenuItem(tools.get(Tools.Type.MODIFY_BOUNDARY)));
		m.add(new JMenuItem(tools.get(Tools.Type.REMOVE_BOUNDARY)));
		add(m);

		m = new JMenu("View");
		m.setMnemonic('V');
		m.add(new JMenuItem(tools.get(Tools.Type.RESET_VIEW)));
		m.add(new JMenuItem(tools.get(Tools.Type.REDEFINE_VIEW)));
		// Full screen is never restored from Options and always starts unchecked.
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.FULL_SCREEN)));
		c.setSelected(false);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.SHOW_DATAVIEW)));
		boolean b;
		// For each persisted toggle, the stored value sets the checkbox and the same value goes to
		// the GUI; here an unset key reads as true, so a first run shows the data view.
		c.setSelected(b = Options.getBool(Options.Key.SHOW_DATAVIEW, Boolean.TRUE));
		gui.showDataView(b);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.AUTO_OPEN_PROPERTIES)));
		// Only the checkbox is set, with no GUI call, and the single-argument getBool makes an
		// unset key read as false.
		c.setSelected(Options.getBool(Options.Key.AUTO_OPEN_PROPERTIES));
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.ANTI_ALIASED)));
		// Anti-aliasing uses the single-argument getBool, so unlike grid, distances, routes and
		// boundaries it starts off when never stored.
		c.setSelected(b = Options.getBool(Options.Key.DRAW_ANTI_ALIASED));
		gui.setAntiAliased(b);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.SHOW_GRID)));
		c.setSelected(b = Options.getBool(Options.Key.SHOW_GRID, Boolean.TRUE));
		gui.showGrid(b);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.SHOW_DISTANCES)));
		c.setSelected(b = Options.getBool(Options.Key.SHOW_DISTANCES, Boolean.TRUE));
		gui.showDistances(b);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.SHOW_ROUTES)));
		c.setSelected(b = Options.getBool(Options.Key.SHOW_ROUTES, Boolean.TRUE));
		gui.showRoutes(b);
		m.add(c = new JCheckBoxMenuItem(tools.get(Tools.Type.SHOW_BOUNDARIES)));
		c.setSelected(b = Options.getBool(Options.Key.SHOW_BOUNDARIES, Boolean.TRUE));
		gui.showBoundaries(b);
		add(m);

		m = new JMenu("Tool");
		m.setMnemonic('T');
		m.add(new JMenuItem(tools.get(Tools.Type.GENERATE_SYSTEMS)));
		m.add(new JMenuItem(tools.get(Tools.Type.GENERATE_ROUTES)));
		m.addSeparator();
		m.add(new JMenuItem(tools.get(Tools.Type.OPTIONS)));
		add(m);

		m = new JMenu("Help");
		m.setMnemonic('H');
		JMenuItem it;
		it = new JMenuItem(tools.get(Tools.Type.HOME_PAGE));
		m.add(it);
		// Opening the home page needs java.awt.Desktop, so the item is greyed out where
		// Desktop.isDesktopSupported() returns false.
		it.setEnabled(Desktop.isDesktopSupported());
		m.add(new JMenuItem(tools.get(Tools.Type.ABOUT)));
		// On Mac-like platforms the Help menu is pushed to the far right
		if (helpAtExtremeRight)
			add(Box.createHorizontalGlue());
		// Because the glue is added just before Help, it takes up the spare width and Help sits at
		// the right edge.
		add(m);

		// TEMPORARY -- disable things that can't do anything useful at the moment.
		System.err.println("Disabling unimplemented menu items");
		tools.get(Tools.Type.REVERT_UNIVERSE).setEnabled(false);
		tools.get(Tools.Type.IMPORT).setEnabled(false);
		tools.get(Tools.Type.EXPORT).setEnabled(false);
		tools.get(Tools.Type.REPORT).setEnabled(false);
		tools.get(Tools.Type.PRINT).setEnabled(false);
		tools.get(Tools.Type.CREATE_ROUTE).setEnabled(false);
		tools.get(Tools.Type.MODIFY_ROUTE).setEnabled(false);
		tools.get(Tools.Type.REMOVE_ROUTE).setEnabled(false);
		tools.get(Tools.Type.CREATE_BOUNDARY_EDGE).setEnabled(false);
		tools.get(Tools.Type.MODIFY_BOUNDARY_EDGE).setEnabled(false);
		tools.get(Tools.Type.REMOVE_BOUNDARY_EDGE).setEnabled(false);
		tools.get(Tools.Type.CREATE_BOUNDARY).setEnabled(false);
		tools.get(Tools.Type.MODIFY_BOUNDARY).setEnabled(false);
		tools.get(Tools.Type.REMOVE_BOUNDARY).setEnabled(false);
		tools.get(Tools.Type.GENERATE_SYSTEMS).setEnabled(false);
		tools.get(Tools.Type.GENERATE_ROUTES).setEnabled(false);
		tools.get(Tools.Type.OPTIONS).setEnabled(false);
	} // constructor
} // class
