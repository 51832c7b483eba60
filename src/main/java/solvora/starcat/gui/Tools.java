/*
 * Builds every user command of the StarCat window as a Swing action, stores each under its Type
 * key, and keeps them in one instance that init creates and getInstance returns. The private
 * constructor fills the actions map once. Each action gets a label, an icon, an optional
 * accelerator and a tooltip, plus a handler that mostly forwards to GUI. File commands first guard
 * unsaved changes through ask, then get a file from a shared, lazily built chooser or a URL from
 * an input dialog, and then call GUI's load or save methods. Toggle commands read the selected
 * state of the button that fired them, apply it to the GUI and record it in Options; within this
 * class, only adjustState sets Save's enabled flag.
 */
package solvora.starcat.gui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import solvora.starcat.model.Universe;

/**
 * There is a single <code>Tools</code> instance.
 * Tools centralizes the definition and functioning code for all tools
 * available to the user.
 *
 * <p>As much as possible, simple calls to {@link GUI} are all that is needed
 * to implement the action.
 *
 */
class Tools
  {
  /**
   * Enables Save only while the universe reports unsaved changes, so a clean catalog shows a
   * greyed-out Save. The lookup cannot return null because the constructor registers an action for
   * every Type constant.
   */
  void adjustState()
    {
    Universe universe = gui.getUniverse();
    boolean isUniverseModified = universe.isDirty();
    actions.get(Type.SAVE_UNIVERSE).setEnabled(isUniverseModified);
    }

  /**
   * Returns the shared action for a command, so every menu item or button built from the same
   * action follows its enabled state. Every Type constant has an entry, so the result is non-null
   * for any non-null type.
   */
  AbstractAction get(Type type)
    { return actions.get(type); }

  /**
   * Shows a modal warning dialog and returns the index of the label the user clicked, or
   * JOptionPane.CLOSED_OPTION (-1) if the dialog is closed. defaultOption must be a valid index
   * into options. With OPTION_YES_NO, "Yes" returns 0, which equals JOptionPane.YES_OPTION; "No"
   * returns 1 and closing returns -1, so callers that test for YES_OPTION treat both as a refusal.
   * Every caller here passes 1, which makes "No" the default button.
   */
  int ask(String title, String message, String[] options, int defaultOption)
    {
    return JOptionPane.showOptionDialog
      (gui.getContentPane(),
       message,
       title,
       JOptionPane.YES_NO_CANCEL_OPTION,
       JOptionPane.WARNING_MESSAGE,
       null,
       options,
       options[defaultOption]); // Choose default button
    }
  
  /**
   * Returns the file the user approves, or null if the dialog is cancelled or closed. The filter
   * narrows what is listed, but a typed name comes back as typed, with no extension added and no
   * existence check, so callers test exists() themselves.
   */
  private File getFilename(String okayName, String title)
    {
    if (fileChooser == null)
      {
      // Built on first use, starting in the process working directory. The chooser is then kept,
      // so later prompts open in whichever folder the user last visited.
      fileChooser = new JFileChooser(new File(System.getProperty("user.dir")));
      fileChooser.setFileFilter(new StarCatFileFilter());
      }
    // The title is set on every call because the one chooser serves both the Open and the Save
    // prompts.
    fileChooser.setDialogTitle(title);
    if (fileChooser.showDialog(gui.getContentPane(), okayName) == JFileChooser.APPROVE_OPTION)
      { return fileChooser.getSelectedFile(); }
    return null;
    }

  /**
   * Shows a free-text input dialog prefilled with initialValue and returns the typed text, or null
   * on cancel or close. With no list of choices given, the dialog returns a String, so the cast
   * holds. The text is not checked here: an empty or malformed entry is returned as is and left to
   * the caller.
   */
  private String getURL(String okayName, String title, String initialValue)
    {
    return (String) JOptionPane.showInputDialog
      (
       gui.getContentPane(),
       "Load Star Catalog from URL:",
       title,
       JOptionPane.PLAIN_MESSAGE,
       null,
       null,
       initialValue
      );
    }


  /**
   * Registers one action per Type. The handlers capture the gui parameter, which is the same
   * object stored in the field, and call ask and getFilename on this instance. Because the map is
   * complete when the constructor ends, get and adjustState work as soon as init returns.
   */
  private Tools(final GUI gui)
    {
    this.gui = gui;

    actions.put(Type.NEW_UNIVERSE, new Action(gui, "New",  // NEW
                                              Icons.get("tool_new"),
                                              KeyStroke.getKeyStroke("ctrl N"), null, null,
                                              "Empty the star catalog")
      {
      public void actionPerformed(ActionEvent e)
        {
        Universe universe = gui.getUniverse();
        // The || short-circuits, so the confirmation appears only when there are unsaved changes.
        // Any answer other than "Yes" leaves the catalog untouched.
        if (   (!universe.isDirty())
            || (ask("Discard changes?",
                    "The star catalog has changed.\n\nDiscard changes?",
                    OPTION_YES_NO, 1) == JOptionPane.YES_OPTION))
          {
          universe.clear();
          // The title is reset together with the clear, so the window never shows a title for
          // contents that are gone.
          gui.setFrameTitle(null);
          }
        }
      });

    actions.put(Type.OPEN_UNIVERSE, new Action(gui, "Open\u2026",  // OPEN
                                               Icons.get("tool_open"),
                                               KeyStroke.getKeyStroke("ctrl O"), null, null,
                                               "Open a star catalog")
      {
      public void actionPerformed(ActionEvent e)
        {
        Universe universe = gui.getUniverse();
        if (   (!universe.isDirty())
            || (ask("Discard changes?",
                    "The star catalog has changed.\n\nDiscard changes?",
                    OPTION_YES_NO, 1) == JOptionPane.YES_OPTION))
          {
          // The catalog is cleared only after a usable file is picked. If the user agrees to
          // discard changes but then cancels the chooser, the current stars are kept.
          File catalogFile = getFilename("Open", "Open Star Catalog");
          // A typed name for a file that does not exist, or the name of a directory, is dropped
          // silently: no message appears and the catalog is left as it was.
          if ((catalogFile != null) && catalogFile.exists() && catalogFile.isFile())
            {
            universe.clear();
            gui.setFrameTitle(null);
            // Loading comes after the clear and the title reset, so the read starts from an empty
            // universe.
            gui.loadStarCatalogs(catalogFile);
            }
          }
        }
      });

    actions.put(Type.LOAD_UNIVERSE, new Action(gui, "Load from URL\u2026",  // LOAD
                                               Icons.get("tool_load"),
                                               null, null, null,
                                               "Load a star catalog via URL")
      {
      public void actionPerformed(ActionEvent e)
        {
        Universe universe = gui.getUniverse();
        if (   (!universe.isDirty())
            || (ask("Discard changes?",
                    "The star catalog has changed.\n\nDiscard changes?",
                    OPTION_YES_NO, 1) == JOptionPane.YES_OPTION))
          {
          // The prompt loop runs on the event thread, like every dialog; the load itself runs on
          // the load thread. Each retry shows the previously typed text again, so a malformed URL
          // can be corrected rather than retyped. The loop ends on cancel (null) or after the
          // first string that parses as a URL.
          SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
            { @Override public Void doInBackground()
              { String urlString = "";
                while ((urlString = getURL("Load", "Load Star Catalog", urlString)) != null /* Cancelled? */)
                  {
                  try
                    {
                    gui.loadStarCatalogs(new URL(urlString));
                    break; // Okay, we succeeded loading something that looks like a URL
                    }
                  catch (MalformedURLException x)
                    {
                    // continue the while loop -- ask for a URL again
                    }
                  }
              // Nothing is returned, and because run() executes this body synchronously,
              // actionPerformed returns only after the prompt loop has ended.
              return null;
              }
            };
          worker.run(); // Runs here, on the event thread that shows the prompt
          }
        }
      });

    actions.put(Type.REVERT_UNIVERSE, new Action(gui, "Revert",  // REVERT
                                                 Icons.get("tool_revert"),
                                                 null, null, null,
                                                 "Revert to the last saved version")
      {
      public void actionPerformed(ActionEvent e)
        {
        System.err.println("Tools: 'Revert' requested");
        }
      });

    actions.put(Type.SAVE_UNIVERSE, new Action(gui, "Save",  // SAVE
                                               Icons.get("tool_save"),
                                               KeyStroke.getKeyStroke("ctrl S"), null, null,
                                               "Save changes to original file")
      {
      public void actionPerformed(ActionEvent e)
        {
        // When GUI reports no catalog file, Save uses the same prompt and overwrite check as Save
        // As. Otherwise it writes to the known file with no confirmation.
        File file = gui.getCatalogFile();
        if (file == null)
          {
          file = getFilename("Save", "Save Star Catalog");
          // Cancelling the chooser ends the command without writing anything.
          if (file == null) return;
          // Only "Yes" (index 0) continues to the write. "No", or closing the dialog, returns
          // before anything is written.
          if (file.exists() &&
              (ask("Overwrite File?",
                   "That file exists. Writing to it\n"
                   + "will replace the file's content.\n\n"
                   + "Overwrite the file?",
                   OPTION_YES_NO, 1) != JOptionPane.YES_OPTION))
             { return; }
          }
        // Save passes true where Save As passes false. A failed write is reported only on standard
        // error, and no dialog is shown to the user.
        try { gui.saveStarCatalog(file, true); }
        catch (IOException x) { System.err.println("ERROR: " + x); }
        }
      });
  
    // Index 5 marks the "A" of "Save As…" as the displayed mnemonic, counting from "S" at index 0.
    // This is the only action given a displayed mnemonic index.
    actions.put(Type.SAVE_AS_UNIVERSE, new Action(gui, "Save As\u2026",  // SAVE_AS
                                                  Icons.get("tool_save"),
                                                  KeyStroke.getKeyStroke("shift ctrl A"), null,
                                                  5,
                                                  "Save star catalog to specific file")
      {
      public void actionPerformed(ActionEvent e)
        {
        // Always prompts, even when the catalog already has a file; this is where Save As differs
        // from Save.
        File file = getFilename("Save", "Save Star Catalog");
        if (file == null) return;
        if (file.exists() &&
            (ask("Overwrite File?",
                 "That file exists. Writing to it\n"
                 + "will replace the file's content.\n\n"
                 + "Overwrite the file?",
                 OPTION_YES_NO, 1) != JOptionPane.YES_OPTION))
          { return; }
        // Errors are handled as in Save: printed to standard error, with no dialog.
        try { gui.saveStarCatalog(file, false); }
        catch (IOException x) { System.err.println("ERROR: " + x); }
        }
      });

    actions.put(Type.CLOSE_UNIVERSE, new Action(gui, "Close",  // CLOSE
                                                Icons.get("tool_close"),
                                                KeyStroke.getKeyStroke("ctrl W"), null, null,
                                                "Close star catalog")
      {
      public void actionPerformed(ActionEvent e)
        {
        // Same guard, clear and title reset as New, so Close and New leave the window in the same
        // state.
        Universe universe = gui.getUniverse();
        if (   (!universe.isDirty())
            || (ask("Discard changes?",
                    "The star catalog has changed.\n\nDiscard changes?",
                    OPTION_YES_NO, 1) == JOptionPane.YES_OPTION))
          {
          universe.clear();
          gui.setFrameTitle(null);
          }
        }
      });

    actions.put(Type.IMPORT, new Action(gui, "Import\u2026",  // IMPORT
                                        Icons.get("tool_import"),
                                        null, null, null,
                                        "Import stars")
      {
      public void actionPerformed(ActionEvent e)
        {
        System.err.println("Tools: 'Import' requested");
        }
      });
    
    actions.put(Type.EXPORT, new Action(gui, "Export\u2026",  // EXPORT
                                        Icons.get("tool_export"),
                                        null, null, null,
                                        "Export stars")
      {
      public void actionPerformed(ActionEvent e)
        {
        System.err.println("Tools: 'Export' requested");
        }
      });
    
    actions.put(Type.REPORT, new Action(gui, "Report\u2026",  // REPORT
                                        Icons.get("tool_report"),
                                        null, null, null,
                                        "Generate report")
      {
      public void actionPerformed(ActionEvent e)
        {
        System.err.println("Tools: 'Report' requested");
        }
      });
    
    actions.put(Type.PRINT, new Action(gui, "Print\u2026",  // PRINT
                                       Icons.get("tool_print"),
                                       null, null, null,
                                       "Print")
      {
      public void actionPerformed(ActionEvent e)
        {
        System.err.println("Tools: 'Print' requested");
        }
      });
    
    actions.put(Type.QUIT, new Action(gui, "Quit",  // QUIT
                                      Icons.get("tool_quit"),
                                      KeyStroke.getKeyStroke("ctrl Q"), null, null,
                                      "Quit/Exit StarCat")
      {
      // Delegates straight to GUI; this handler shows no dialog of its own.
      public void actionPerformed(ActionEvent e)
        { gui.shutdown(); }
      });
    
    actions.put(Type.CREATE_ROUTE, new Action(gui, "Create route\u2026",  // CREATE_ROUTE
                                              Icons.get("tool_create_route"),
                                              null, null, null,
                                              "Create a route (segment) connecting two star systems")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Create route' requested"); }
      });
    
    actions.put(Type.MODIFY_ROUTE, new Action(gui, "Modify route\u2026",  // MODIFY_ROUTE
                                              Icons.get("tool_modify_route"),
                                              null, null, null,
                                              "Modify a route (segment)")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Modify route' requested"); }
      });
    
    actions.put(Type.REMOVE_ROUTE, new Action(gui, "Discard route",  // REMOVE_ROUTE
                                              Icons.get("tool_discard_route"),
                                              null, null, null,
                                              "Discard a route (segment)")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Remove route' requested"); }
      });
    
    actions.put(Type.CREATE_BOUNDARY_EDGE, new Action(gui, "Create boundary edge\u2026",  // CREATE_BOUNDARY_EDGE
                                                      Icons.get("tool_boundary_edge"),
                                                      null, null, null,
                                                      "Create a boundary edge")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Create boundary edge' requested"); }
      });
    
    actions.put(Type.MODIFY_BOUNDARY_EDGE, new Action(gui, "Modify boundary edge\u2026",  // MODIFY_BOUNDARY_EDGE
                                                      Icons.get("tool_modify_boundary_edge"),
                                                      null, null, null,
                                                      "Modify a boundary edge (segment)")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Modify boundary edge' requested"); }
      });
    
    actions.put(Type.REMOVE_BOUNDARY_EDGE, new Action(gui, "Discard boundary edge",  // REMOVE_BOUNDARY_EDGE
                                                      Icons.get("tool_discard_boundary_edge"),
                                                      null, null, null,
                                                      "Discard a boundary edge")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Remove boundary edge' requested"); }
      });
    
    actions.put(Type.CREATE_BOUNDARY, new Action(gui, "Create boundary\u2026",  // CREATE_BOUNDARY
                                                 Icons.get("tool_create_boundary"),
                                                 null, null, null,
                                                 "Create a boundary")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Create boundary edge' requested"); }
      });
    
    actions.put(Type.MODIFY_BOUNDARY, new Action(gui, "Modify boundary\u2026",  // MODIFY_BOUNDARY
                                                 Icons.get("tool_modify_boundary"),
                                                 null, null, null,
                                                 "Modify a boundary")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Modify boundary' requested"); }
      });
    
    actions.put(Type.REMOVE_BOUNDARY, new Action(gui, "Discard boundary",  // REMOVE_BOUNDARY
                                                 Icons.get("tool_discard_boundary"),
                                                 null, null, null,
                                                 "Discard a boundary")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Remove boundary' requested"); }
      });
    
    actions.put(Type.RESET_VIEW, new Action(gui, "Reset",  // RESET_VIEW
                                            Icons.get("tool_reset_view"),
                                            KeyStroke.getKeyStroke("ctrl L"), null, null,
                                            "Reset the view")
      { public void actionPerformed(ActionEvent e)
          { gui.resetView(); }
      });

    actions.put(Type.REDEFINE_VIEW, new Action(gui, "Redefine",  // REDEFINE_VIEW
                                               Icons.get("tool_redefine_view"),
                                               KeyStroke.getKeyStroke("shift ctrl L"), null, null,
                                               "Redefine the default view")
      { public void actionPerformed(ActionEvent e)
          { gui.redefineView(); }
      });

    actions.put(Type.SHOW_DATAVIEW, new Action(gui, "Show data",  // SHOW_DATAVIEW
                                               Icons.get("tool_show_data"),
                                               KeyStroke.getKeyStroke("ctrl H"), null, null,
                                               "<html>Control the visibility of<br>the filter and data tree")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            // The new state comes from the button that fired the event, not from a stored flag. If
            // a checkbox menu item is unchecked, isSelected is false, the data view is hidden and
            // SHOW_DATAVIEW is stored as false. A source that is not an AbstractButton is ignored,
            // so neither the view nor the option changes.
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.showDataView(isSelected);
                // The option is recorded after the state is applied, so the stored setting matches
                // what is on screen. The anti-aliasing, grid, distance, route and boundary toggles
                // below use the same apply-then-record order.
                Options.setBool(Options.Key.SHOW_DATAVIEW, isSelected);
              }
          }
      });

    // Unlike the other view toggles, this one ignores the source's selection, lets GUI flip its
    // own state, and writes nothing to Options.
    actions.put(Type.FULL_SCREEN, new Action(gui, "Full screen",  // FULL_SCREEN
                                             Icons.get("tool_full_screen"),
                                             KeyStroke.getKeyStroke("F11"), null, null,
                                             "<html>Toggle full screen display.<br><br><b>Modal dialogs interfere with<br>full screen exclusive mode :-(</b>")
      { public void actionPerformed(ActionEvent e)
          { gui.toggleFullScreen(); }
      });

    actions.put(Type.AUTO_OPEN_PROPERTIES, new Action(gui, "Auto-open properties",  // AUTO_OPEN_PROPERTIES
                                                      Icons.get("tool_auto_open"),
                                                      null, null, null,
                                                      "<html>Open the properties editor<br>when the selection changes.")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            // Only the Options value changes here; no GUI call is made.
            if (o instanceof AbstractButton)
              { Options.setBool(Options.Key.AUTO_OPEN_PROPERTIES, ((AbstractButton) o).isSelected()); }
          }
      });

    actions.put(Type.ANTI_ALIASED, new Action(gui, "Anti-aliased",  // ANTI_ALIASED
                                              Icons.get("tool_view_antialiased"),
                                              KeyStroke.getKeyStroke("ctrl T"), null, null,
                                              "Control anti-aliased drawing mode")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.setAntiAliased(isSelected);
                Options.setBool(Options.Key.DRAW_ANTI_ALIASED, isSelected);
              }
          }
      });

    actions.put(Type.SHOW_GRID, new Action(gui, "Grid",  // SHOW_GRID
                                           Icons.get("tool_view_grid"),
                                           KeyStroke.getKeyStroke("ctrl G"), null, null,
                                           "Control the visibility of the spherical coordinate grid")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.showGrid(isSelected);
                Options.setBool(Options.Key.SHOW_GRID, isSelected);
              }
          }
      });

    actions.put(Type.SHOW_DISTANCES, new Action(gui, "Distances",  // SHOW_DISTANCES
                                                Icons.get("tool_view_distances"),
                                                KeyStroke.getKeyStroke("ctrl D"), null, null,
                                                "<html>Control the visibility<br>of distances between<br>selected systems")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.showDistances(isSelected);
                Options.setBool(Options.Key.SHOW_DISTANCES, isSelected);
              }
          }
      });

    actions.put(Type.SHOW_ROUTES, new Action(gui, "Routes",  // SHOW_ROUTES
                                             Icons.get("tool_view_routes"),
                                             KeyStroke.getKeyStroke("ctrl R"), null, null,
                                             "Control the visibility of travel routes")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.showRoutes(isSelected);
                Options.setBool(Options.Key.SHOW_ROUTES, isSelected);
              }
          }
      });

    actions.put(Type.SHOW_BOUNDARIES, new Action(gui, "Boundaries",  // SHOW_BOUNDARIES
                                                 Icons.get("tool_view_boundaries"),
                                                 KeyStroke.getKeyStroke("ctrl B"), null, null,
                                                 "Control the visibility of boundaries of influence")
      { public void actionPerformed(ActionEvent e)
          { Object o = e.getSource();
            if (o instanceof AbstractButton)
              { boolean isSelected = ((AbstractButton) o).isSelected();
                gui.showBoundaries(isSelected);
                Options.setBool(Options.Key.SHOW_BOUNDARIES, isSelected);
              }
          }
      });

    actions.put(Type.GENERATE_SYSTEMS, new Action(gui, "Generate star systems\u2026",  // GENERATE_SYSTEMS
                                                  Icons.get("tool_generate_systems"),
                                                  null, null, null,
                                                  "Generate star systems algorithmically")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Generate systems' requested"); }
      });
    
    actions.put(Type.GENERATE_ROUTES, new Action(gui, "Generate routes\u2026",  // GENERATE_ROUTES
                                                 Icons.get("tool_generate_routes"),
                                                 null, null, null,
                                                 "Generate routes algorithmicall")
      {
      public void actionPerformed(ActionEvent e)
        { System.err.println("Tools: 'Generate routes' requested"); }
      });
    
    actions.put(Type.OPTIONS, new Action(gui, "Options\u2026",  // OPTIONS
                                         Icons.get("tool_options"),
                                         null, null, null,
                                         "Configure StarCat's options")
      {
      // Options.show receives the whole GUI, whereas About below receives only the content pane.
      public void actionPerformed(ActionEvent e)
        { Options.show(gui); }
      });
    
    actions.put(Type.HOME_PAGE, new Action(gui, "Home page (web)",  // HOME_PAGE
                                           Icons.get("tool_homepage"),
                                           KeyStroke.getKeyStroke("F1"), null, null,
                                           "<html>Go to StarCat's home page on the web:<br>http://starcat-home.example/")
      {
      public void actionPerformed(ActionEvent e)
        {
        // The Desktop handle is fetched on the event thread and captured as final, so the worker's
        // background method can use it.
        final Desktop desktop = Desktop.getDesktop();
        // The worker is started with execute, so the browse call runs on a worker thread and a
        // slow browser launch does not freeze menus or repaints.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
          { @Override
            public Void doInBackground()
              {
              try
                {
                System.err.println("Asking your web browser to visit http://starcat-home.example/");
                // setEnabled resolves to the enclosing action, because SwingWorker has no method
                // of that name. Every Home page menu item and button built from this action greys
                // out while the request is passed on.
                setEnabled(false);
                desktop.browse(new URI("http://starcat-home.example/"));
                System.err.println("Finished passing request to your web browser");
                // Returning from the try still runs the finally block. The action is therefore
                // re-enabled after success, after either caught exception, and after any unchecked
                // exception.
                return null;
                }
              catch (URISyntaxException x) { /* Tough beans: no form complaining */ setEnabled(false); }
              catch (IOException x) { /* IO error accessing web browser -- ignore */ }
              finally { setEnabled(true); }
              return null;
              }
          } ;
        worker.execute(); // Run in background, enable Swing event processing
        } // actionPerformed method
      });
    
    actions.put(Type.ABOUT, new Action(gui, "About StarCat\u2026",  // ABOUT
                                       Icons.get("tool_about"),
                                       null, null, null,
                                       "Show StarCat's About dialog")
      {
      public void actionPerformed(ActionEvent e)
        { About.show(gui.getContentPane()); }
      });
    }

  
  /**
   * Base class for every command. The constructor hands the label and icon to AbstractAction, then
   * adds the accelerator, mnemonic, displayed mnemonic index and tooltip entries only when they
   * are non-null, so an omitted argument leaves that key unset instead of storing null. Subclasses
   * supply only actionPerformed.
   */
  private abstract class Action extends AbstractAction
    {
    private final GUI gui;
    Action(GUI gui, String name, Icon icon, KeyStroke acceleratorKey, String mnemonicKey, Integer mnemonicIndex, String toolTip)
      {
      super(name, icon);
      this.gui = gui;
      if (acceleratorKey != null) { putValue(ACCELERATOR_KEY, acceleratorKey); }
      if (mnemonicKey != null) { putValue(MNEMONIC_KEY, mnemonicKey); }
      if (mnemonicIndex != null) { putValue(DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIndex); }
      if (toolTip != null) { putValue(SHORT_DESCRIPTION, toolTip); }
      }
    } // Action class



  /**
   * Lists directories so the user can still navigate the chooser. Files are accepted when the
   * lowercased name ends in .sc, .sgz or .sc.gz: "Core.SC.GZ" becomes "core.sc.gz" and passes,
   * while "core.gz" does not.
   */
  private class StarCatFileFilter extends FileFilter
    {
    @Override
    public boolean accept(File f)
      {
      if (f.isDirectory()) return true;
      String name = f.getName().toLowerCase();
      return name.endsWith(".sc") || name.endsWith(".sgz") || name.endsWith(".sc.gz");
      }
    @Override
    public String getDescription()
      { return "StarCat Files (.sc, .sc.gz, and .sgz)"; }
    }


  
  /**
   * Keys of the actions map. The constructor registers each of the 36 constants exactly once, and
   * the order of the constants plays no part in lookup because the map is a HashMap.
   */
  enum Type
    {
    NEW_UNIVERSE,
    OPEN_UNIVERSE,
    LOAD_UNIVERSE,
    REVERT_UNIVERSE,
    SAVE_UNIVERSE,
    SAVE_AS_UNIVERSE,
    IMPORT,
    EXPORT,
    CLOSE_UNIVERSE,
    REPORT,
    PRINT,
    QUIT,
    CREATE_ROUTE,
    MODIFY_ROUTE,
    REMOVE_ROUTE,
    CREATE_BOUNDARY_EDGE,
    MODIFY_BOUNDARY_EDGE,
    REMOVE_BOUNDARY_EDGE,
    CREATE_BOUNDARY,
    MODIFY_BOUNDARY,
    REMOVE_BOUNDARY,
    RESET_VIEW,
    REDEFINE_VIEW,
    FULL_SCREEN,
    SHOW_DATAVIEW,
    AUTO_OPEN_PROPERTIES,
    ANTI_ALIASED,
    SHOW_DISTANCES,
    SHOW_GRID,
    SHOW_ROUTES,
    SHOW_BOUNDARIES,
    GENERATE_SYSTEMS,
    GENERATE_ROUTES,
    OPTIONS,
    HOME_PAGE,
    ABOUT
    }

  /**
   * Filled only in the constructor; afterwards this class only reads it.
   */
  private final Map<Type, AbstractAction> actions = new HashMap<>();
  
  /**
   * Null until the first file prompt, then reused for every later Open, Save and Save As.
   */
  private JFileChooser fileChooser;
  private final GUI gui;
  
  /**
   * Label array for ask. ask returns a label's index, so "Yes" at index 0 lines up with
   * JOptionPane.YES_OPTION.
   */
  static final String[] OPTION_YES_NO        = new String[] { "Yes",    "No"                  };
  static final String[] OPTION_YES_NO_CANCEL = new String[] { "Yes",    "No",    "Cancel" };
  
  
  /**
   * Creates the single instance. A second call throws IllegalStateException instead of replacing
   * the instance, so the actions already handed out stay the live ones.
   */
  static void init(GUI gui)
    {
    if (instance != null) throw new IllegalStateException("Must not call Tools.init more than once");
    instance = new Tools(gui);
    }

  /**
   * Throws IllegalStateException until init has run, so a caller that asks too early fails at once
   * instead of receiving null.
   */
  static Tools getInstance()
    {
    if (instance == null) throw new IllegalStateException("Must first call Tools.init before requesting Tools instance");
    return instance;
    }

  /**
   * Set once by init and never cleared afterwards.
   */
  private static Tools instance;
  
  } // class Tools
