/*
 * Builds right-click popup menus for the viewer: one kind for no entity, and one each for systems,
 * stars and satellites. getPopupMenu creates at most one menu per entity class and caches it in a
 * static map. On each call it points that menu at the clicked entity before returning it. Each
 * item's listener holds its owning menu and reads that menu's entity and viewer when clicked, so a
 * cached menu acts on the entity it was last shown for.
 */
package solvora.starcat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import solvora.starcat.Util;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Satellite;
import solvora.starcat.model.Star;
import solvora.starcat.model.Universe;

public abstract class ContextualMenu extends JPopupMenu
{
	/**
	 * Replaced on every getPopupMenu call. The item listeners read it at click time rather than
	 * capturing it.
	 */
	private Entity entity;
	private final Universe universe;
	private final Viewer viewer;
	private final JMenuItem title;

	/**
	 * Because menus are reused from the cache, a class's menu keeps the universe and viewer passed
	 * when it was first built. Later calls with different ones still get that original menu.
	 */
	public static JPopupMenu getPopupMenu(Universe universe, Entity entity, Viewer viewer)
	{
		ContextualMenu menu = (entity==null) ? menus.get(null) : menus.get(entity.getClass());
		if(menu == null)
		{
			// System is tested before Star and Satellite, so an entity that matches more than one
			// of these types gets the system menu.
			if(entity == null)
				menu = new DefaultMenu(universe, viewer);
			else if(entity instanceof solvora.starcat.model.System)
				menu = new SystemMenu(universe, viewer);
			else if(entity instanceof Star)
				menu = new StarMenu(universe, viewer);
			else if(entity instanceof Satellite)
				menu = new SatelliteMenu(universe, viewer);
			// HashMap accepts the null key, which here stands for the no-entity menu.
			menus.put((entity==null) ? null : entity.getClass(), menu);
		}
		menu.setEntity(entity);
		return menu;
	}

	private void setEntity(Entity entity)
	{
		this.entity = entity;
		if(entity == null)
			title.setText("Universe");
		else
			title.setText(Util.getPreferredName(entity));
	}

	/**
	 * Private, so only the nested menu classes can extend it. Each menu starts with a disabled
	 * title item and a separator, then adds its own items.
	 */
	private ContextualMenu(Universe universe, Viewer viewer)
	{
		this.universe = universe;
		this.viewer = viewer;
		this.title = new JMenuItem(" ");
		// Disabled so that the title acts as a heading showing which entity the menu applies to.
		title.setEnabled(false);
		add(title);
		addSeparator();
	}

	/**
	 * Menu for systems: the add items plus set and reset center. It is the only menu that offers
	 * Set center.
	 */
	private static class SystemMenu extends ContextualMenu
	{
		SystemMenu(Universe universe, Viewer viewer)
		{
			super(universe, viewer);
			add(miAddSystem = createAddSystemMenuItem(this));
			add(miAddSatellite = createAddSatelliteMenuItem(this));
			add(miAddSibling = createAddSiblingMenuItem(this));
			addSeparator();
			add(miAssignCenter = createAssignCenterMenuItem(this));
			add(miResetCenter = createResetCenterMenuItem(this));
		}
		private JMenuItem miAddSystem;
		private JMenuItem miAddSatellite;
		private JMenuItem miAddSibling;
		private JMenuItem miAssignCenter;
		private JMenuItem miResetCenter;
	}

	private static class StarMenu extends ContextualMenu
	{
		StarMenu(Universe universe, Viewer viewer)
		{
			super(universe, viewer);
			add(miAddSystem = createAddSystemMenuItem(this));
			add(miAddSatellite = createAddSatelliteMenuItem(this));
			add(miAddSibling = createAddSiblingMenuItem(this));
		}
		private JMenuItem miAddSystem;
		private JMenuItem miAddSatellite;
		private JMenuItem miAddSibling;
	}

	private static class SatelliteMenu extends ContextualMenu
	{
		SatelliteMenu(Universe universe, Viewer viewer)
		{
			super(universe, viewer);
			add(miAddSystem = createAddSystemMenuItem(this));
			add(miAddSatellite = createAddSatelliteMenuItem(this));
			add(miAddSibling = createAddSiblingMenuItem(this));
		}
		private JMenuItem miAddSystem;
		private JMenuItem miAddSatellite;
		private JMenuItem miAddSibling;
	}

	/**
	 * Shown when no entity was clicked, with the add system and reset center items, which do not
	 * depend on an entity.
	 */
	private static class DefaultMenu extends ContextualMenu
	{
		DefaultMenu(Universe universe, Viewer viewer)
		{
			super(universe, viewer);
			add(miAddSystem = createAddSystemMenuItem(this));
			addSeparator();
			add(miResetCenter = createResetCenterMenuItem(this));
		}
		private JMenuItem miAddSystem;
		private JMenuItem miResetCenter;
	}

	private static JMenuItem createAssignCenterMenuItem(final ContextualMenu owner)
	{
		JMenuItem item = new JMenuItem("Set center");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Entity n = menu.entity;
				// Only systems have a location to recenter on; for other entities the item does
				// nothing.
				if(n != null && n instanceof solvora.starcat.model.System)
					menu.viewer.recenter(((solvora.starcat.model.System)n).getLocation());
			}
			private final ContextualMenu menu = owner;
		});
		item.setToolTipText("<html>Set this system as the<br>new visual center point");
		return item;
	}

	private static JMenuItem createResetCenterMenuItem(final ContextualMenu owner)
	{
		JMenuItem item = new JMenuItem("Reset center");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Recenters the viewer on the origin, whatever the current entity is.
				menu.viewer.recenter(0.0,0.0,0.0);
			}
			private ContextualMenu menu = owner;
		});
		item.setToolTipText("<html>Set the visual center<br>to (0,0,0) again");
		return item;
	}

	private static JMenuItem createAddSystemMenuItem(final ContextualMenu owner)
	{
		JMenuItem item = new JMenuItem("Add system\u2026");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(
					menu.viewer,
					"Cannot yet add a System",
					"Not implemented",
					JOptionPane.ERROR_MESSAGE);
			}
			private ContextualMenu menu = owner;
		});
		item.setToolTipText("<html>All stars and planetary bodies<br>are part of a (star) system.");
		return item;
	}
	
	private static JMenuItem createAddSiblingMenuItem(final ContextualMenu owner)
	{
		JMenuItem item = new JMenuItem("Add sibling\u2026");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(
					menu.viewer,
					"Cannot yet add a sibling",
					"Not implemented",
					JOptionPane.ERROR_MESSAGE);
			}
			private ContextualMenu menu = owner;
		});
		item.setToolTipText(
			"<html>Add a star or planetary body<br>"
			+"(including moons, etc.) as a<br>"
			+"more or less equal object."
			+"<br><br>"
			+"Example: Multiple stars that<br>"
			+"orbit each other, or double<br>"
			+"planets; these would orbit<br>"
			+"a common center.");
		return item;
	}
	
	private static JMenuItem createAddSatelliteMenuItem(final ContextualMenu owner)
	{
		JMenuItem item = new JMenuItem("Add companion\u2026");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(
					menu.viewer,
					"Cannot yet add a companion",
					"Not implemented",
					JOptionPane.ERROR_MESSAGE);
			}
			private ContextualMenu menu = owner;
		});
		item.setToolTipText(
			"<html>Add a star or planetary body<br>"
			+"(including moons, etc.) as a<br>"
			+"distinct child object of the<br>"
			+"parent."
			+"<br><br>"
			+"Example: The Moon around the<br>"
			+"Earth, or the Earth around the<br>"
			+"Sun.");
		return item;
	}

	/**
	 * Static, so one cache is shared by all viewers and universes. It is keyed by the entity's
	 * exact runtime class, so subclasses get their own entries.
	 */
	private static final Map<Class<? extends Entity>, ContextualMenu> menus = new HashMap<Class<? extends Entity>, ContextualMenu>();
}
