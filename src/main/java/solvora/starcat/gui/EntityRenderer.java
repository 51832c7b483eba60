/*
 * Draws each tree row as an icon plus the entity's preferred name, in blue on black, and swaps the
 * colors for a row that is both focused and selected. The universe root gets a plain label with no
 * icon. One renderer is reused for every row, so each entity call sets the icon, text, border and
 * colors again.
 */
package solvora.starcat.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import solvora.starcat.Util;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Satellite;
import solvora.starcat.model.Star;
import solvora.starcat.model.Universe;

public class EntityRenderer extends DefaultTreeCellRenderer
{
  EntityRenderer ()
  {
    super();
    setOpaque(true);
    normalForeground = new Color(0x3682B3);
    normalBackground = Color.black;
    // The focus colors are the normal pair swapped, so a focused selected row shows black text on
    // blue.
    focusForeground = normalBackground;
    focusBackground = normalForeground;
  }

  static public ImageIcon getIconFor (Entity entity)
  {
    // The lookup uses the exact runtime class, so a subclass of a mapped type gets null and is
    // drawn with no icon.
    return icons.get(entity.getClass());
  }

  @Override
  public Component getTreeCellRendererComponent (
          JTree tree,
          Object value,
          boolean isSelected,
          boolean isExpanded,
          boolean isLeaf,
          int row,
          boolean hasFocus)
  {
    if (value instanceof Universe) {
      setIcon(null);
      setText("Universe");
    } else {
      Entity e = (Entity) value;
      setIcon(getIconFor(e));
      setText(Util.getPreferredName(e));

      // Focus gives the selected border even to an unselected row; only a row that is focused and
      // selected gets the swapped colors.
      if (hasFocus) {
        setBorder(selectedBorder);
        if (isSelected) {
          setForeground(focusForeground);
          setBackground(focusBackground);
        } else {
          setForeground(normalForeground);
          setBackground(normalBackground);
        }
      } else {
        setBorder(isSelected ? selectedBorder : normalBorder);
        setForeground(normalForeground);
        setBackground(normalBackground);
      }
    }

    return this;
  }

  private final Color normalForeground, normalBackground;
  private final Color focusForeground, focusBackground;
  private final Border selectedBorder = BorderFactory.createLineBorder(new Color(0x2C6491));
  private final Border normalBorder = BorderFactory.createLineBorder(Color.black);

  private static final Map<Class<? extends Entity>, ImageIcon> icons = new HashMap<Class<? extends Entity>, ImageIcon>()
  {
    {
      put(solvora.starcat.model.System.class, Icons.get("system"));
      put(Star.class, Icons.get("star"));
      put(Satellite.class, Icons.get("satellite"));
    }
  };
}
