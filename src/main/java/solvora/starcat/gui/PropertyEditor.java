/*
 * Shows an entity's attributes as labelled fields in an always-on-top window placed near the
 * lower-right corner of the screen. It offers one shared editor whose entity can be swapped with
 * setEntity, plus per-entity dedicated editors kept in a static map; closing the shared one only
 * hides it, while closing a dedicated one disposes it. setEntity rebuilds the form, grouping
 * attributes as standard, extra and derived. It attaches this editor as focus listener to the
 * standard and extra components only. When one of those loses focus, recalc writes its text back
 * to the entity and notifies the universe's change listeners.
 */
package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import solvora.starcat.Util;
import solvora.starcat.model.Attribute;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Universe;

/** Property Editor.
 * Displays an Entity's attributes and lets the user edit them. */
public class PropertyEditor extends JFrame implements FocusListener, WindowListener {
	/** Creates or reuses the shared Property Editor.
	 * If you want a dedicated Property Editor for specific entities, use an alternative version of the get method. */
	static PropertyEditor get(final Universe universe) {
		// The shared editor is built lazily with no entity, which leaves it hidden.
		if (sharedInstance == null)
			sharedInstance = new PropertyEditor(universe, null);
		// A newly made shared editor has no entity and stays hidden; it is shown again only when
		// it already holds one.
		if (sharedInstance.curEntity != null)
			sharedInstance.setVisible(true);
		return sharedInstance;
	}

	/** Creates or reuses a dedicated Property Editor for the given entity. */
	static PropertyEditor get(final Universe universe, final Entity entity) {
		// Dedicated editors are looked up by entity through HashMap, so the entity's equals and
		// hashCode decide reuse; a miss creates and registers one.
		PropertyEditor e = editors.get(entity);
		if (e == null) {
			e = new PropertyEditor(universe, entity);
			editors.put(entity, e);
		}
		e.setVisible(true);
		return e;
	}

	/** Indicates whether the editor dedicated to the entity, or else the shared editor, is visible. */
	static boolean isVisible(final Entity entity) {
		// A dedicated editor for the entity takes precedence; with a null entity or no dedicated
		// editor, the shared editor's visibility is reported, or false if it was never created.
		if (entity != null) {
			final PropertyEditor e = editors.get(entity);
			if (e != null)
				return e.isVisible();
		}
		if (sharedInstance != null)
			return sharedInstance.isVisible();
		return false;
	}

	/** Construct our window. */
	private PropertyEditor(final Universe universe, final Entity entity) {
		setMinimumSize(new Dimension(340, 440));
		this.universe = universe;

		// AWT/Swing
		setAlwaysOnTop(true);
		// Closing is handled in windowClosing, which hides or disposes depending on whether this
		// is the shared editor.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		try {
			// Looked up by reflection so that when the lookup or call throws, the editor is still
			// built and only the call to setAutoRequestFocus is skipped.
			final Method m = getClass().getMethod("setAutoRequestFocus", Boolean.TYPE);
			m.invoke(this, Boolean.FALSE);
		} catch (final Throwable x) {
			// If it doesn't work, we'll survive
		}

		// Container
		GUI.setIcons(this);
		title = new JLabel(" ");
		title.setForeground(new Color(54, 130, 179));
		title.setOpaque(false);
		form = new Form();
		form.setOpaque(false);
		final JPanel stacked = new JPanel(new BorderLayout());
		stacked.setBackground(Color.black);
		stacked.setOpaque(true);
		stacked.add(form, BorderLayout.NORTH);
		final JPanel p = new JPanel(new BorderLayout());
		p.add(title, BorderLayout.NORTH);
		p.add(new JScrollPane(stacked), BorderLayout.CENTER);
		p.setOpaque(true);
		p.setBackground(Color.black);
		p.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		setContentPane(p);
		pack();
		// Show in lower right
		final Toolkit toolkit = getToolkit();
		final Dimension screenSize = toolkit.getScreenSize();
		final Rectangle bounds = getBounds();
		// Keeps a 32-pixel margin from the screen's right and bottom edges; on a 1920x1080 screen
		// with a 340x440 window, x = 1920-340-32 = 1548 and y = 1080-440-32 = 608.
		final int x = screenSize.width - bounds.width - 32;
		final int y = screenSize.height - bounds.height - 32;
		bounds.x = x;
		bounds.y = y;
		setBounds(bounds);
		// isSpecific is assigned only after this call, so the check in setEntity still reads false
		// while the constructor runs and does not throw for a dedicated editor.
		setEntity(entity);
		isSpecific = entity != null;
	}

	/** Establishes the specified Entity as our currently edited item.
	 * You may not change the Entity that is shown in a Specific PropertyEditor. */
	public void setEntity(final Entity entity) {
		// A dedicated editor rejects every later call, even one passing the same entity or null.
		if (isSpecific)
			throw new IllegalStateException("Cannot change the Entity for this editor: It was created specifically for " + entity);
		curEntity = entity;
		if (entity == null) {
			setVisible(false);
			return;
		}
		// The window is made non-focusable while it is rebuilt, shown and raised so that it does
		// not take focus; finally restores focusability even if an attribute throws.
		setFocusableWindowState(false);
		try {
			// Forget everything we know about the old entity
			if (curAttr != null) {
				form.removeAll();
				// curAttr is the same list object as attr, so listeners must be detached here,
				// before attr.clear() empties it.
				for (final Attribute a : curAttr)
					a.getComponent().removeFocusListener(this);
				curAttr = null;
			}
			attr.clear();
			// Get new stuff
			final String preferredName = Util.getPreferredName(entity);
			title.setIcon(EntityRenderer.getIconFor(entity));
			title.setText(preferredName);
			final StringBuilder sb = new StringBuilder("<html>");
			boolean isFirst = true;
			// Builds an HTML tooltip with one name per line and the tag in parentheses when it is
			// not null; names "Sol" with no tag and "Sun" tagged "common" give <html>Sol<br>Sun
			// (common).
			for (final String tag : entity.nameTags()) {
				final String name = entity.getName(tag);
				if (isFirst)
					isFirst = false;
				else
					sb.append("<br>");
				sb.append(name);
				if (tag != null)
					sb.append(" (").append(tag).append(")");
			}
			// isFirst still being true means the entity had no names, so any tooltip from a
			// previous entity is removed.
			if (isFirst)
				title.setToolTipText(null);
			else
				title.setToolTipText(sb.toString());
			// Attributes
			entity.getAttributes(attr);
			curAttr = attr;
			normalAttributes.clear();
			extrasAttributes.clear();
			derivedAttributes.clear();
			// Group them up
			for (final Attribute a : attr) {
				// Derived attributes get no focus listener, so only standard and extra fields
				// trigger recalc; types other than these three are left out of the form.
				switch (a.type()) {
					case STANDARD:
						a.getComponent().addFocusListener(this);
						normalAttributes.add(a);
						break;
					case EXTRA:
						a.getComponent().addFocusListener(this);
						extrasAttributes.add(a);
						break;
					case DERIVED:
						derivedAttributes.add(a);
						break;
					default:
				} // switch
			} // for
			// Make form
			for (final Attribute a : normalAttributes) {
				final String key = a.getIdentifier();
				String labelText = a.getLabel();
				if (labelText == null)
					labelText = key;
				form.add(makeLabel(labelText), a.getComponent());
			}
			for (final Attribute a : extrasAttributes) {
				final String key = a.getIdentifier();
				String labelText = a.getLabel();
				if (labelText == null)
					labelText = key;
				form.add(makeLabel(labelText), a.getComponent());
			}
			for (final Attribute a : derivedAttributes) {
				final String key = a.getIdentifier();
				String labelText = a.getLabel();
				if (labelText == null)
					labelText = key;
				form.add(makeLabel(labelText), a.getComponent());
			}
			// Display updates
			repaint();
			setVisible(true);
			toFront();
		} finally {
			setFocusableWindowState(true);
		}
	}

	Entity getEntity() {
		return curEntity;
	}

	private JLabel makeLabel(final String text) {
		// Labels are cached per editor by their text without the colon, and form.removeAll during
		// a rebuild frees a cached label to be added again.
		JLabel l = labelCache.get(text);
		if (l == null) {
			l = new JLabel(text + ":", SwingConstants.TRAILING);
			l.setForeground(Color.white);
			l.setBackground(Color.black);
			l.setOpaque(false);
			l.setFont(labelFont);
			labelCache.put(text, l);
		}
		return l;
	}

	private void recalc(final Object field) {
		try {
			if (curEntity != null) {
				// The component is cast to JTextComponent; a failed cast or an exception from
				// setAttribute is printed and the change listeners are not notified.
				curEntity.setAttribute(field, ((JTextComponent) field).getText());
				universe.notifyChangeListeners();
			}
		} catch (final Exception x) {
			x.printStackTrace();
		}
	}

	private String value(final Double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "";
		return String.valueOf(value);
	}

	private void updateFromEntry(final Object field) {
		if (curEntity == null)
			return;
		boolean done = false;
		for (final Attribute a : curAttr) {
			if (field == a.getComponent()) {
				final List<Attribute> update = new ArrayList<Attribute>();
				update.add(a);
				try {
					curEntity.setAttributes(update);
				} catch (final Exception x) {
					x.printStackTrace();
				}
				done = true;
				break;
			}
		}
		if (!done)
			System.err.println("Don't know what field we just changed");
	}

	@Override
	public void focusGained(final FocusEvent e) {
	}

	@Override
	public void focusLost(final FocusEvent e) {
		// A field edit is committed only when the field loses focus, and only for components this
		// editor registered with.
		recalc(e.getComponent());
	}

	@Override
	public void windowOpened(final WindowEvent e) {
	}

	@Override
	public void windowClosing(final WindowEvent e) {
		setVisible(false);
		// Only dedicated editors are removed from the map by their entity and disposed; the shared
		// instance is merely hidden and keeps its state for reuse.
		if (e.getSource() != sharedInstance) {
			editors.remove(curEntity);
			dispose();
		}
	}

	@Override
	public void windowClosed(final WindowEvent e) {
	}

	@Override
	public void windowActivated(final WindowEvent e) {
	}

	@Override
	public void windowDeactivated(final WindowEvent e) {
	}

	@Override
	public void windowIconified(final WindowEvent e) {
	}

	@Override
	public void windowDeiconified(final WindowEvent e) {
	}

	private Entity curEntity;
	/**
	 * Reused across calls to setEntity and refilled by the entity; curAttr aliases it once an
	 * entity has been shown.
	 */
	private List<Attribute> attr = new ArrayList<Attribute>();
	private Map<String, JLabel> labelCache = new HashMap<String, JLabel>();
	private List<Attribute> curAttr;

	private final Universe universe;
	private final boolean isSpecific;
	private final JLabel title;
	private final Form form;
	private final List<Attribute> normalAttributes = new ArrayList<Attribute>();
	private final List<Attribute> extrasAttributes = new ArrayList<Attribute>();
	private final List<Attribute> derivedAttributes = new ArrayList<Attribute>();

	private static PropertyEditor sharedInstance;
	/**
	 * Maps each entity to its dedicated editor; entries leave only when that editor's window is
	 * closed.
	 */
	private static final Map<Entity, PropertyEditor> editors = new HashMap<Entity, PropertyEditor>();
	private static final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
} // class
