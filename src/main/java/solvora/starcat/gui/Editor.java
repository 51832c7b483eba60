/*
 * Shows the universe as a tree with a hidden root and a filter panel above it, and keeps the
 * shared property editor in step with the tree's selection. Callers change the selection through
 * addSelection, removeSelection and clearSelection; the first two build tree paths rooted at the
 * universe. The inner tree reacts to each selection change and to double-clicks by pointing the
 * property editor at the chosen entity. Center-location changes go straight to the filter panel,
 * and refresh only repaints.
 */
package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import solvora.starcat.model.Entity;
import solvora.starcat.model.Location;
import solvora.starcat.model.Universe;

/**
 * The left pane (the tree) with optional property-editing popups.
 */
public class Editor extends JPanel
{
  Editor (Universe universe)
  {
    super(new BorderLayout());
    setBackground(Color.black);

    // Must be assigned before new Tree() runs below, because the inner tree's constructor reads
    // this field as its model.
    this.universe = universe;
    add(filterPane = new FilterPane(universe), BorderLayout.NORTH);
    add(new JScrollPane(tree = new Tree()), BorderLayout.CENTER);
  }

  void refresh ()
  {
    tree.repaint();
  }

  public void addTreeSelectionListener (TreeSelectionListener l)
  {
    tree.addTreeSelectionListener(l);
  }

  public void removeTreeSelectionListener (TreeSelectionListener l)
  {
    tree.removeTreeSelectionListener(l);
  }

  /*
   * Expand the tree to show the given entity, and select
   * it.
   */
  public void addSelection (Entity e)
  {
    List<Object> path = e.getPath();
    // Tree paths start at the model root, and the entity's own path starts below it, so the
    // universe is prepended; a path [a, b] becomes [universe, a, b].
    path.add(0, universe);
    TreePath selected = new TreePath(path.toArray());
    // Adds to the current selection instead of replacing it, which fires valueChanged on the inner
    // tree. The two scroll calls below move to the end and then back, so the selected row ends up
    // near the top of the view.
    tree.addSelectionPath(selected);

    // Scroll to the last row first.
    //
    tree.scrollRowToVisible(universe.size()-1);

    // Then, scroll back to the selected entity itself.
    //
    tree.scrollPathToVisible(selected);
  }

  public void removeSelection (Entity e)
  {
    List<Object> path = e.getPath();
    path.add(0, universe);
    tree.removeSelectionPath(new TreePath(path.toArray()));
  }

  public void clearSelection ()
  {
    tree.clearSelection();
  }

  public void setCenterLocation (Location location)
  {
    filterPane.setCenterLocation(location);
  }

  @Override
  public Dimension getMinimumSize ()
  {
    return minSize;
  }

  @Override
  public Dimension getPreferredSize ()
  {
    return minSize;
  }

  private final Universe universe;
  private final Tree tree;
  private final FilterPane filterPane;

  private Dimension minSize = new Dimension(250, 350);

  private class Tree extends JTree
          implements MouseListener, TreeSelectionListener
  {
    Tree ()
    {
      super(universe);
      setOpaque(true);
      setBackground(Color.black);
      setRootVisible(false);
      setShowsRootHandles(true);

      setCellRenderer(new EntityRenderer());
      addTreeSelectionListener(this);
      addMouseListener(this);
    }

    /**
     * Runs on each selection change. For an added path, the last element is the selected entity,
     * and the editor is pointed at it only when auto-open is on or the editor is already showing
     * for it. A removed path clears the editor under the same kind of test, made with null.
     */
    private void updatePropertiesEditor (TreePath selected, boolean isAddedPath)
    {
      if (isAddedPath) {
        Object entities[] = selected.getPath();
        Entity entity = (Entity) entities[entities.length-1];
        if ((Options.getBool(Options.Key.AUTO_OPEN_PROPERTIES))
                || PropertyEditor.isVisible(entity)) {
          PropertyEditor.get(universe).setEntity(entity);
          requestFocusInWindow(true);
        }
      } else if ((Options.getBool(Options.Key.AUTO_OPEN_PROPERTIES))
              || PropertyEditor.isVisible(null)) {
        PropertyEditor.get(universe).setEntity(null);
      }
    }

    /**
     * Unlike the path-based overload, this ignores the options and the editor's visibility, so a
     * double-click always opens the editor.
     */
    private void updatePropertiesEditor (Entity entity, boolean isAddedPath)
    {
      if (isAddedPath) {
        PropertyEditor.get(universe).setEntity(entity);
        requestFocusInWindow(true);
      } else {
        PropertyEditor.get(universe).setEntity(null);
      }
    }

    /*
     * Mouse stuff
     */
    @Override
    public void mouseEntered (MouseEvent e)
    {
      // Nothing to do.
    }

    @Override
    public void mouseExited (MouseEvent e)
    {
      // Nothing to do.
    }

    @Override
    public void mousePressed (MouseEvent e)
    {
      int x = e.getX();
      int y = e.getY();
      int row = getRowForLocation(x, y);

      if (row > -1) {
        TreePath p = getPathForLocation(x, y);
        // Replaces the whole selection with the pressed row, so any button, including the popup
        // button, selects that row first.
        setSelectionPath(p);
        if (e.isPopupTrigger()) {
          System.err.println("No popup installed yet");
        }
      }
    }

    @Override
    public void mouseReleased (MouseEvent e)
    {
      if (e.isPopupTrigger()) {
        System.err.println("No popup installed yet");
      }
    }

    @Override
    public void mouseClicked (MouseEvent e)
    {
      if (e.getButton() == MouseEvent.BUTTON1) {
        if (e.getClickCount() > 1) {
          // On double-click, open the Properties window.
          updatePropertiesEditor((Entity) getLastSelectedPathComponent(), true);
        }
      }
      if (e.isPopupTrigger()) {
        System.err.println("No popup installed yet");
      }
    }

    /*
     * Selection stuff.
     */
    @Override
    public final void valueChanged (TreeSelectionEvent e)
    {
      // Only the event's first path is examined; isAddedPath tells whether that path joined or
      // left the selection.
      TreePath selected = e.getPath();
      updatePropertiesEditor(selected, e.isAddedPath(selected));
    }
  }
}
