package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import solvora.starcat.Main;

/** This gets the application's configuration store.
 * All means of accessing any persistent data regarding user/application
 * configuration is either located here or is delegated this way. */
public class Options {

	/** Displays the Options dialog. */
	public static void show(final GUI gui) {
		// The dialog is built once and reused. The frame of the GUI passed on the first call stays
		// its owner.
		if (dialog == null) {
			dialog = new JDialog(gui.getJFrame(), "Configure StarCat", true);
			final Form form = new Form();
			form.setOpaque(false);
			form.add(new JLabel("Test #1", JLabel.TRAILING), new JTextField(8));
			form.add(new JLabel("Test #2", JLabel.TRAILING), new JTextField(8));
			final JPanel cmds = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			cmds.setOpaque(false);
			final JButton b1, b2;
			cmds.add(b1 = new JButton("Save"));
			cmds.add(new JLabel(" "));
			cmds.add(b2 = new JButton("Cancel"));
			cmds.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
			b1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dialog.setVisible(false);
				}
			});
			b2.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dialog.setVisible(false);
				}
			});
			final JPanel p = new JPanel(new BorderLayout());
			p.setOpaque(true);
			p.setBackground(Color.black);
			p.add(form, BorderLayout.CENTER);
			p.add(cmds, BorderLayout.SOUTH);
			dialog.setContentPane(p);
			dialog.pack();
			// Iconifying or deactivating hides the dialog, so clicking another window dismisses it
			// just as Cancel does.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowIconified(final WindowEvent e) {
					dialog.setVisible(false);
				}

				@Override
				public void windowDeactivated(final WindowEvent e) {
					dialog.setVisible(false);
				}
			});
		}
		// The dialog is modal, so this call blocks until the dialog is hidden again.
		dialog.setVisible(true);
	}

	/** Sets a string value associated with the specified key.
	 * @param key A Key to change.
	 * @param value What this key will be made of. */
	static void set(final Key key, final String value) {
		// Values live in the Preferences node under Key.configID and survive restarts. A null
		// value throws NullPointerException.
		prefs.put(key.configID, value);
	}

	/** Sets a boolean value associated with the specified key.
	 * @param key A Key to change.
	 * @param value What this key will be made of. */
	static void setBool(final Key key, final Boolean value) {
		// The boxed value is unboxed, so null throws NullPointerException. The same holds for
		// setInt and setDouble.
		prefs.putBoolean(key.configID, value);
	}

	/** Sets an <VAR>int</VAR> value associated with the specified key. */
	static void setInt(final Key key, final Integer value) {
		prefs.putInt(key.configID, value);
	}

	/** Sets a <VAR>double</VAR> value associated with the specified key. */
	static void setDouble(final Key key, final Double value) {
		prefs.putDouble(key.configID, value);
	}

	/** Returns the value associated with the specified key as a String.
	 * @return the stored String, or null if not set. */
	static String get(final Key key) {
		// Returns null when the key has never been stored.
		return get(key, null);
	}

	/** Returns the value associated with the specified key as a boolean, or false if not set.
	 * @return the stored boolean, or false. */
	static boolean getBool(final Key key) {
		return getBool(key, Boolean.FALSE);
	}

	/** Returns the value associated with the specified key as an int, or 0 if not set. */
	static int getInt(final Key key) {
		return getInt(key, 0);
	}

	/** Returns the value associated with the specified key as a double, or 0 if not set. */
	static double getDouble(final Key key) {
		return getDouble(key, 0.0);
	}

	/** Returns the value associated with the specified key as a String.
	 * @param key A key to look up.
	 * @param defaultValue What to use if the Key is unknown.
	 * @return defaultValue-vs-String. */
	static String get(final Key key, final String defaultValue) {
		// The default is returned when nothing is stored under configID or when the backing store
		// cannot be read.
		return prefs.get(key.configID, defaultValue);
	}

	/** Returns the value associated with the specified key as a boolean.
	 * @param key A key to look up.
	 * @param defaultValue What to use if the Key is unknown.
	 * @return boolean-vs-defaultValue. */
	static boolean getBool(final Key key, final Boolean defaultValue) {
		// A stored value other than "true" or "false" (case ignored) yields the default. A null
		// default throws NullPointerException on unboxing.
		return prefs.getBoolean(key.configID, defaultValue);
	}

	/** Returns the value associated with the specified key as an int. */
	static int getInt(final Key key, final Integer defaultValue) {
		// A stored value that does not parse as an int yields the default.
		return prefs.getInt(key.configID, defaultValue);
	}

	/** Returns the value associated with the specified key as a double. */
	static double getDouble(final Key key, final Double defaultValue) {
		// A stored value that does not parse as a double yields the default.
		return prefs.getDouble(key.configID, defaultValue);
	}

	/** Returns the default and global singleton, creating it on first use. */
	private static Options getInstance() {
		if (instance == null)
			instance = new Options();
		return instance;
	}

	/** The keys here are identifiers for preferences or configuration elements for
	 * data we want to save when StarCat exits and re-load when StarCat initializes.
	 * Each Key has an identifier which is remembered relative to this application;
	 * as long as these keys do not change name or purpose between releases, the
	 * user's defaults will be known to any other versions installed on the same computer. */
	public static enum Key {
		/** Indicates the state of the Properties auto-open feature. */
		AUTO_OPEN_PROPERTIES("auto-open-properties"),
		/** Indicates the state of the anti-aliasing indicator. */
		DRAW_ANTI_ALIASED("draw-anti-aliased"),
		/** Indicates whether or not the data view should be visible. */
		SHOW_DATAVIEW("show-dataview"),
		/** Indicates whether or not we should display those guiding grid lines. */
		SHOW_GRID("show-grid"),
		/** Indicates whether or not we should display those distance lines. */
		SHOW_DISTANCES("show-distances"),
		/** Indicates whether or not we should display those route lines. */
		SHOW_ROUTES("show-routes"),
		/** Indicates whether or not we should display those guiding boundary lines. */
		SHOW_BOUNDARIES("show-boundaries");

		/**
		 * This string is the persistent preference name. It must be unique among the keys, and
		 * renaming it orphans values already stored.
		 */
		final String configID;

		Key(final String configID) {
			this.configID = configID;
		}
	} // enum Key

	private static boolean autoPersist = true;
	private static JDialog dialog;
	private static Options instance;
	/**
	 * The node path comes from Main's package, so moving Main to another package reads and writes
	 * a different node.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);
} // class
