package solvora.starcat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import solvora.starcat.Main;
import solvora.starcat.model.Universe;

//----------------------------------------------------------------
/**
 * Submenu listing recently used star catalog files.
 */
@SuppressWarnings("serial")
public class Recent extends JMenu implements ActionListener
{
    private final GUI       gui;
    private final Menubar   menuBar;
    private final Tools     tools;

    private final Map<JMenuItem, File>  menu2File = new HashMap<>();
    private final List<File>            files     = new ArrayList<>();

    private static Recent instance;

    private static final int            MAX_REMEMBERED = 10;
    private static String               fileSeparator  = System.getProperty("file.separator");
    private static final Preferences    prefs          = Preferences.userNodeForPackage(Main.class);

    //----------------------------------------------------------------
    public static synchronized Recent getInstance(final GUI gui, final Menubar menuBar)
    {
        // The arguments are used only on the first call; later calls return the existing instance.
        if (instance == null)
        {
            instance = new Recent(gui, menuBar);
        }
        return instance;
    }

    //----------------------------------------------------------------
    public static Recent getInstance()
    {
        // This returns null until the two-argument getInstance has run.
        return instance;
    }
    
    //----------------------------------------------------------------
    /**
     * Add a file to the list of recently used, and save.
     * @param file pathname
     */
    void add(final File file)
    {
        final File canonicalFile = getCanonicalFile(file);
        
        // Removing any equal entry before inserting at the front keeps each file listed once and
        // moves a reopened file to the top.
        files.remove(canonicalFile);
        files.add(0, canonicalFile);
        save();
        rebuild();
    }

    //----------------------------------------------------------------
    /**
     * Remove a file from the list of recently used.
     * @param file pathname
     */
    void remove(final File file)
    {
        files.remove(getCanonicalFile(file));
        save();
        rebuild();
    }

    //----------------------------------------------------------------
    private File getCanonicalFile(final File file)
    {
        try
        {
            return file.getCanonicalFile();
        }
        catch (IOException x)
        {
            // If canonical resolution fails, the absolute path is used so that entries can still
            // be compared.
            return file.getAbsoluteFile();
        }
    }

    //----------------------------------------------------------------
    /**
     * Save the current list of files to the preferences system.
     */
    private void save()
    {
        // The list is trimmed here, so entries beyond MAX_REMEMBERED drop off the tail, oldest
        // first.
        while (files.size() > MAX_REMEMBERED)
        {
            files.remove(MAX_REMEMBERED);
        }
        
        final StringBuilder sb = new StringBuilder();
        boolean             isFirst = true;
        
        for (final File file : files)
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                // Entries are joined with newlines; getFiles splits on the same character, so a
                // path containing a newline would come back as two entries.
                sb.append('\n');
            }
            
            sb.append(file.toString());
        }
        
        prefs.put("recent-files", sb.toString());
    }

    //================================================================
    /**
     * Event handler for recently used files.
     * <p>If the star catalog currently has unpersisted changes, user is asked if the current
     * data are to be discarded.  If so, the universe is cleared, and then replaced by loading
     * the star catalog(s) from the file selected.</p>
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Object    o    = e.getSource();
        final File      file = menu2File.get(o);

        if (file != null)
        {
            final Universe  universe = gui.getUniverse();
            
            // The question is asked only when the universe is dirty, and it defaults to NO.
            if ((universe.isDirty() == false) 
                    || (tools.ask("Discard changes?",
                                  "The star catalog has changed.\n\nDiscard changes?", 
                                  Tools.OPTION_YES_NO, 
                                  JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION))
            {
                // The recent list is updated before the universe is cleared and the file is
                // loaded.
                add(file);  // puts most recent loaded file at top of list
                universe.clear();
                gui.loadStarCatalogs(file);
            }
        }
    }

    //----------------------------------------------------------------
    /**
     * Retrieve the current list of recently used files from the preferences system.
     */
    List<File> getFiles()
    {
        final List<File>    files   = new ArrayList<>();
        final String        recentNames    = prefs.get("recent-files", "");
        int                 start = 0;
        int                 pos;

        // Empty segments are skipped, so an unset preference yields an empty list, and at most
        // MAX_REMEMBERED entries are read.
        while (((pos = recentNames.indexOf("\n", start)) > -1) && (files.size() < MAX_REMEMBERED))
        {
            final String name = recentNames.substring(start, pos);
            
            if (name.length() > 0)
            {
                files.add(new File(name));
            }
            
            start = pos + 1;
        }
        
        if (files.size() < MAX_REMEMBERED)
        {
            final String name = recentNames.substring(start);
            
            if (name.length() > 0)
            {
                files.add(new File(name));
            }
        }

        return files;
    }
    
    //----------------------------------------------------------------
    /**
     * Reload the list from the preferences system and recreate the menu items.
     */
    private void rebuild()
    {
        // The list is reloaded from preferences rather than kept as is, so the menu always shows
        // what was last saved.
        files.clear();
        files.addAll(getFiles());
        
        // Old items are detached from this listener before they are discarded.
        for (JMenuItem item : menu2File.keySet())
        {
            item.removeActionListener(this);
        }
        
        menu2File.clear();
        removeAll();
        
        for (final File file : files)
        {
            final String  name      = file.toString();
            final int     lastSlash = name.lastIndexOf(fileSeparator);
            String        shortName = lastSlash < 0 ? name : name.substring(lastSlash + 1);
            // This cuts at the last ".sc" in the name, so "orion.sc" shows as "orion".
            final int     ext       = shortName.lastIndexOf(".sc");
            
            if (ext > -1)
            {
                shortName = shortName.substring(0, ext);
            }

            final JMenuItem item = new JMenuItem(shortName);

            item.setToolTipText(name);
            add(item);
            menu2File.put(item, file);
            item.addActionListener(this);
        }
        
        // The submenu is disabled while there is nothing to list.
        setEnabled(files.size() > 0);
    }

    //----------------------------------------------------------------
    private Recent(final GUI gui, final Menubar menuBar)
    {
        super("Open recent");
        
        this.gui     = gui;
        this.menuBar = menuBar;
        this.tools   = Tools.getInstance();
        
        rebuild();
    }
    
}
