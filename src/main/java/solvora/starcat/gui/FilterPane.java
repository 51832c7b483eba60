/*
 * Turns a panel of text fields and checkboxes into a star filter and applies it to the universe.
 * Each filter entry has a label, one field or a low/high pair, and an enable checkbox, laid out in
 * three parallel grid columns. Each edit or checkbox click, and each focus loss that is reported,
 * calls updateFilter. That method first syncs the changed field's checkbox, then rebuilds every
 * setting of one shared Filter object. The universe gets that Filter when at least one setting
 * parsed and took part, or null otherwise, with non-matches dimmed or hidden according to the
 * extra checkbox.
 */
package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import solvora.starcat.model.Filter;
import solvora.starcat.model.Location;
import solvora.starcat.model.Universe;

/**
 * The panel that shows filter parameters.
 */
class FilterPane extends CollapsiblePane implements ActionListener, FocusListener, DocumentListener
{
  FilterPane (Universe universe)
  {
    super();

    this.universe = universe;

    // One single-column grid per column; each addFilterRow call appends one cell to each of the
    // three, which keeps the rows aligned.
    JPanel labels = new JPanel(new GridLayout(0, 1));
    JPanel fields = new JPanel(new GridLayout(0, 1));
    JPanel checks = new JPanel(new GridLayout(0, 1));

    labels.setOpaque(false);
    fields.setOpaque(false);
    checks.setOpaque(false);

    addFilterRow(labels, fields, checks, "name", "Name:", false, nameToolTip);
    addFilterRow(labels, fields, checks, "mass", "Mass:", true, massToolTip);
    addFilterRow(labels, fields, checks, "radius", "Radius:", true, radiusToolTip);
    addFilterRow(labels, fields, checks, "temperature", "Temp:", true, tempToolTip);
    addFilterRow(labels, fields, checks, "luminosity", "Lum:", true, lumToolTip);
    addFilterRow(labels, fields, checks, "range", "Range:", true, rangeToolTip);

    dimNonMatches = new JCheckBox("Dim non-matches");
    dimNonMatches.setOpaque(false);
    dimNonMatches.setForeground(Color.white);
    dimNonMatches.setFont(labelFont);
    dimNonMatches.addActionListener(this);
    dimNonMatches.setToolTipText(dimToolTip);
    // Its id ends in .Check, so updateFilter skips field syncing for it and goes straight to the
    // rebuild; it stays out of checkMap because it controls dimming, not a filter entry.
    idMap.put(dimNonMatches, "dim.Check");

    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(false);
    p.add(labels, BorderLayout.WEST);
    p.add(fields, BorderLayout.CENTER);
    p.add(checks, BorderLayout.EAST);
    p.add(dimNonMatches, BorderLayout.SOUTH);

    add(p, BorderLayout.CENTER);
  }

  /**
   * Registers the components under string ids: a single field as id, a ranged pair as id.Low and
   * id.High, and the checkbox as id.Check, with idMap mapping each component back to its id.
   * updateFilter gets the base id by splitting at the first dot, so an id must not contain a dot
   * itself.
   */
  private void addFilterRow (JPanel labels, JPanel fields, JPanel checks,
          String id, String labelText, boolean rangedField, String toolTip)
  {
    JLabel label = new JLabel(labelText, JLabel.TRAILING);
    label.setOpaque(false);
    label.setForeground(Color.white);
    label.setFont(labelFont);
    labels.add(label);
    label.setToolTipText(toolTip);

    if (rangedField) {
      JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      p.setOpaque(false);

      JTextField fieldLow = new JTextField(6);
      fieldLow.setForeground(Color.white);
      fieldLow.setBackground(Color.black);
      fieldLow.setCaretColor(Color.white);
      fieldMap.put(id + ".Low", fieldLow);
      idMap.put(fieldLow, id + ".Low");
      p.add(fieldLow);
      fieldLow.getDocument().addDocumentListener(this);
      fieldLow.setToolTipText(toolTip);

      JLabel l = new JLabel(" .. ");
      l.setOpaque(false);
      l.setForeground(Color.white);
      l.setFont(labelFont);
      p.add(l);

      JTextField fieldHigh = new JTextField(6);
      fieldHigh.setForeground(Color.white);
      fieldHigh.setBackground(Color.black);
      fieldHigh.setCaretColor(Color.white);
      fieldMap.put(id + ".High", fieldHigh);
      idMap.put(fieldHigh, id + ".High");
      p.add(fieldHigh);
      fieldHigh.getDocument().addDocumentListener(this);
      fieldHigh.setToolTipText(toolTip);

      fields.add(p);
    } else {
      JTextField field = new JTextField(6);
      field.setForeground(Color.white);
      field.setBackground(Color.black);
      field.setCaretColor(Color.white);
      fields.add(field);
      fieldMap.put(id, field);
      idMap.put(field, id);
      field.getDocument().addDocumentListener(this);
      field.setToolTipText(toolTip);
    }

    // Starts unchecked; it is checked automatically when its field gets text, and the user can
    // also toggle it by hand.
    JCheckBox check = new JCheckBox("", false);
    check.setOpaque(false);
    checks.add(check);
    checkMap.put(id + ".Check", check);
    idMap.put(check, id + ".Check");
    check.addActionListener(this);
    check.setToolTipText("<html>Control whether this entry<br>participates in the filter,<br>or its data is ignored.");
  }

  void setCenterLocation (Location location)
  {
    // The center matters only to Range, so the filter is reapplied with the new center only while
    // Range takes part. Passing null skips checkbox syncing and just rebuilds the filter.
    filter.setCenterLocation(location);
    if (checkMap.get("range.Check").isSelected()) {
      updateFilter(null);
    }
  }

  /**
   * Takes the component that changed, or null to skip straight to the rebuild. Checkbox syncing
   * runs only for text fields; a checkbox source, including the dim one, skips it.
   */
  private void updateFilter (Object component)
  {
    if (component != null) {
      String id = idMap.get(component);
      if (id != null) {
        JTextField field = fieldMap.get(id);

        if (!id.endsWith(".Check")) {
          // If a text field was just updated, check the checkbox.
          // If a text field is now empty, uncheck the checkbox.
          int dotPos = id.indexOf(".");
          // Ranged ids have a dot after the base name. Typing 1.5 into mass.Low gives the base id
          // mass, and mass.Check is checked because that field is non-empty; it is unchecked only
          // once both mass.Low and mass.High are empty.
          if (dotPos > 0) {
            String baseID = id.substring(0, dotPos);
            JCheckBox check = checkMap.get(baseID + ".Check");
            JTextField field2;
            if (id.endsWith(".Low")) {
              field2 = fieldMap.get(baseID + ".High");
            } else if (id.endsWith(".High")) {
              field2 = fieldMap.get(baseID + ".Low");
            } else {
              return; // Unknown suffix.
            }
            check.setSelected((field.getText().length() > 0)
                    || (field2.getText().length() > 0));
          } else {
            // A single field such as name has no dot, so its checkbox just follows whether the
            // field has text.
            JCheckBox check = checkMap.get(id + ".Check");
            check.setSelected(field.getText().length() > 0);
          }
        }
      }
    }

    boolean useFilter = false;

    // Every field is visited on each call and each writes only its own setting, so HashMap
    // iteration order does not affect the result.
    for (Map.Entry<String, JTextField> e : fieldMap.entrySet()) {
      String fieldID = e.getKey();
      JTextField field = e.getValue();

      int dotPos = fieldID.indexOf(".");
      String baseID = (dotPos > -1) ? fieldID.substring(0, dotPos) : fieldID;
      String checkID = baseID + ".Check";
      JCheckBox check = checkMap.get(checkID);

      // A parse failure turns the field red and leaves that property unchanged by this pass.
      // Examples are text "abc" or a bad regex. An empty bound of a checked range takes no part,
      // so clearing one bound lifts that limit while the other still holds.
      boolean isChecked = check.isSelected() && (dotPos < 0 || field.getText().length() > 0);
      // For name, which has no dot, the checkbox alone decides, so a checked but empty name field
      // still compiles its empty text as the pattern.
      try {
        if ("name".equals(baseID)) {
          if (isChecked) {
            filter.setNameFilter(Pattern.compile(field.getText(),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            // Records that at least one setting is active; a setting whose text fails to parse
            // never reaches this assignment.
            useFilter = true;
          } else {
            filter.setNameFilter(null);
          }
        } else if ("mass.Low".equals(fieldID)) {
          if (isChecked) {
            // Double.valueOf throws NumberFormatException on text like abc, which is caught below;
            // it also accepts forms such as 1e3 and ignores surrounding whitespace.
            filter.setMinMass(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMinMass(null);
          }
        } else if ("mass.High".equals(fieldID)) {
          if (isChecked) {
            filter.setMaxMass(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMaxMass(null);
          }
        } else if ("radius.Low".equals(fieldID)) {
          if (isChecked) {
            filter.setMinRadius(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMinRadius(null);
          }
        } else if ("radius.High".equals(fieldID)) {
          if (isChecked) {
            filter.setMaxRadius(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMaxRadius(null);
          }
        } else if ("temperature.Low".equals(fieldID)) {
          if (isChecked) {
            filter.setMinTemperature(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMinTemperature(null);
          }
        } else if ("temperature.High".equals(fieldID)) {
          if (isChecked) {
            filter.setMaxTemperature(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMaxTemperature(null);
          }
        } else if ("luminosity.Low".equals(fieldID)) {
          if (isChecked) {
            filter.setMinLuminosity(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMinLuminosity(null);
          }
        } else if ("luminosity.High".equals(fieldID)) {
          if (isChecked) {
            filter.setMaxLuminosity(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMaxLuminosity(null);
          }
        } else if ("range.Low".equals(fieldID)) {
          if (isChecked) {
            filter.setMinRange(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMinRange(null);
          }
        } else if ("range.High".equals(fieldID)) {
          if (isChecked) {
            filter.setMaxRange(Double.valueOf(field.getText()));
            useFilter = true;
          } else {
            filter.setMaxRange(null);
          }
        } else {
          System.err.println("Unrecognized field: " + fieldID);
        }
        // Reached only when the setter ran without throwing, so a field corrected after an error
        // turns white again.
        field.setForeground(Color.white);
      } catch (Exception x) {
        field.setForeground(Color.red);
      }
    }

    // If every checked field failed to parse, useFilter stays false and the filter is removed
    // entirely, even though the Filter object still holds its earlier values.
    if (useFilter) {
      filter.setMismatchVisibility(
              (dimNonMatches.isSelected()) ? solvora.starcat.model.System.Visibility.DIMMED
                      : solvora.starcat.model.System.Visibility.HIDDEN);
      universe.setFilter(filter);
    } else {
      universe.setFilter(null);
    }
  }

  @Override
  public void actionPerformed (ActionEvent e)
  {
    // Fired by the entry checkboxes and the dim checkbox; idMap gives each source its .Check id.
    updateFilter(e.getSource());
  }

  @Override
  public void focusGained (FocusEvent e)
  {
    // Nothing to do.
  }

  @Override
  public void focusLost (FocusEvent e)
  {
    // Rebuilds for the component that lost focus; if that component has no id in idMap, only the
    // rebuild runs.
    updateFilter(e.getComponent());
  }

  @Override
  public void changedUpdate (DocumentEvent e)
  {
    // Finds the field that owns the changed document by identity, then rebuilds as if that field
    // changed. Insert and remove below do the same, so the filter updates on each keystroke.
    Document d = e.getDocument();
    for (JTextField f : fieldMap.values()) {
      if (f.getDocument() == d) {
        updateFilter(f);
        break;
      }
    }
  }

  @Override
  public void insertUpdate (DocumentEvent e)
  {
    Document d = e.getDocument();
    for (JTextField f : fieldMap.values()) {
      if (f.getDocument() == d) {
        updateFilter(f);
        break;
      }
    }
  }

  @Override
  public void removeUpdate (DocumentEvent e)
  {
    Document d = e.getDocument();
    for (JTextField f : fieldMap.values()) {
      if (f.getDocument() == d) {
        updateFilter(f);
        break;
      }
    }
  }

  /**
   * One Filter object serves the whole life of the pane; each rebuild changes it through its
   * setters and hands the same object to the universe.
   */
  private final Filter filter = new Filter();
  private final JCheckBox dimNonMatches;
  private final Map<String, JTextField> fieldMap = new HashMap<>();
  private final Map<String, JCheckBox> checkMap = new HashMap<>();
  /**
   * Keys are the component objects, found from the event source; values are their string ids.
   */
  private final Map<Object, String> idMap = new HashMap<>();
  private final Universe universe;
  private static final Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  private static final String nameToolTip = "<html>A regular expression that<br>matches the system, star,<br>or any of its satellites.";
  private static final String massToolTip = "<html>Lower and/or upper range<br>of a star's mass.";
  private static final String radiusToolTip = "<html>Lower and/or upper range<br>of a star's radius.";
  private static final String tempToolTip = "<html>Lower and/or upper range<br>of a star's temperature<br>in degrees Kelvin";
  private static final String lumToolTip = "<html>Lower and/or upper range<br>of a star's luminosity.";
  private static final String rangeToolTip = "<html>Lower and/or upper range<br>of a system's distance<br>from the current center.";
  private static final String dimToolTip = "<html>Only dim systems that do not match,<br>rather than hiding them completely.";
}
