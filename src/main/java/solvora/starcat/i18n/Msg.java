/*
 * Supplies one shared Messages object whose English fallbacks come from a static table. init only
 * stores the basename, so it must run before the first instance() call to affect which bundle
 * loads. instance() creates the object lazily and reuses it afterwards, and the static get methods
 * forward to it.
 */
package solvora.starcat.i18n;

import java.util.HashMap;
import java.util.Map;

public class Msg extends Messages {
    public Msg(final String basename) {
        super(basename);
    }

    public static void init(final String basename) {
        Msg.basename = basename;
    }
    
    public static Msg instance() {
        if (instance == null) {
            instance = new Msg(basename);
        }
        return instance;
    }
    
    public static String get(final String key) {
        return instance().getString(key);
    }
    
    public static String get(final String key, final Object... parameters) {
        return instance().getString(key, parameters);
    }
    
    public static String get(final String key, final Map<String, Object> parameters) {
        return instance().getString(key, parameters);
    }
    

    @Override
    public final String getDefaultString(final String key) {
        return defaults.get(key);
    }

    @Override
    public final String getDefaultLanguage() {
        return "en";
    }

    private static String basename = "starcat";
    
    private static Msg instance;
    
    /**
     * Default English texts; the {0} in noicon is filled from the first argument given to get.
     */
    private static final Map<String, String> defaults = new HashMap<>();
    static {
        defaults.put("nogfx",   "Sorry, but no graphical environment is available:");
        defaults.put("badgfx",  "Sorry, but the graphical environment appears inaccessible:");
        defaults.put("noicon",  "No file (.png .jpeg .gif) for requested icon: '{0}'");
    }
}
