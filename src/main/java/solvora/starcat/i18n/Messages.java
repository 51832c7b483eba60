/*
 * Resolves message keys to text in three steps: first a ResourceBundle chosen for a user language
 * and region, then the subclass's built-in default strings, and finally a visible missing-key
 * marker. The constructor fixes the bundle and the Locale once. getString turns any arguments into
 * a map and passes the text and map to parse. parse fills {key} and {key,option,...} placeholders,
 * with locale-aware number and date formatting. Calling setPrintWriter turns on reporting: missing
 * keys are written there as warnings, and when the default language differs from the user's, each
 * translated lookup also prints the default-language text.
 */
package solvora.starcat.i18n;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A minimal, simple message lookup system built on <code>java.util.ResourceBundle</code>.
 */
public abstract class Messages {
    /**
     * Constructor.
     */
    protected Messages() {
        this(null, null, null, null);
    }

    protected Messages(final String resourceBasename) {
        this(resourceBasename, null, null, null);
    }

    protected Messages(final String resourceBasename, final String userLanguage, final String userRegion) {
        this(resourceBasename, userLanguage, userRegion, null);
    }
    
    /**
     * A null argument falls back as follows: the basename to "translation", the language to the
     * user.language system property, and the region to user.region. The qualifier becomes the
     * Locale variant only when both language and region are known.
     */
    protected Messages(final String resourceBasename, final String userLanguage, final String userRegion, final String qualifier) {
        String basename = resourceBasename;
        if (basename == null) {
            basename = "translation";
        }
        String lang = userLanguage;
        if (lang == null) {
            lang = System.getProperties().getProperty("user.language");
        }
        String region = userRegion;
        if (region == null) {
            region = System.getProperties().getProperty("user.region");
        }
        
        Locale myLocale = null;
        ResourceBundle myResBundle = null;
        
        // If no bundle can be found for the basename, getBundle throws MissingResourceException
        // and messages stays null, so every lookup goes straight to getDefaultString.
        try {
            if (lang != null) {
                if (region != null) {
                    if (qualifier != null) {
                        myLocale = new Locale(lang, region, qualifier);
                    } else {
                        myLocale = new Locale(lang, region);
                    }
                } else {
                    // A language without a region, e.g. "fr", still gets a Locale, so number and
                    // date formatting follow that language.
                    myLocale = new Locale(lang, "");
                }
                myResBundle = ResourceBundle.getBundle(basename, myLocale);
            } else {
                // With no language known, the bundle comes from the JVM default locale while
                // formatting uses English.
                myLocale = new Locale("en", "");
                myResBundle = ResourceBundle.getBundle(basename);
            }
        } catch (final MissingResourceException x) {
            if (myLocale == null) {
                myLocale = new Locale("en", "");
            }
        }
        messages = myResBundle;
        language = lang; // save user's directed language and region
        this.region = region;
        locale = myLocale; // used for the number & date formatters
    }
    
    /**
     * Supplies the built-in text for a key when the bundle lacks it or could not be loaded;
     * returning null makes getString produce the missing-key marker.
     */
    public abstract String getDefaultString(final String key);
    
    /**
     * Language of the built-in strings; setPrintWriter compares it with the user's language to
     * decide whether translated lookups also echo the default text.
     */
    public abstract String getDefaultLanguage();
    
    /**
     * Each call recomputes addDefault. Example: default "en" with user language "de" gives true,
     * so every translated lookup also prints its English text. User language "en" gives false. A
     * null writer switches both warnings and echoes off.
     */
    public final void setPrintWriter(final PrintWriter untranslatedOutput) {
        output = untranslatedOutput;
        if (untranslatedOutput != null) {
            defaultLang = getDefaultLanguage();
            addDefault = (defaultLang == null) || (!defaultLang.equals(language));
        } else {
            addDefault = false;
        }
    }
    
    /**
     * Return the language associated with this <code>Messages</code> object. If we have returned to the
     * default language, however, return that so people know.
     * @return the language code.
     */
    public final String getLanguage() {
        // defaultLang is only assigned when setPrintWriter receives a writer, so before that this
        // returns null whenever no bundle was loaded.
        return messages == null ? defaultLang : language;
    }

    /**
     * Return the region associated with this <code>Messages</code> object.
     * If we have returned to the default language, however, return null so people know.
     * @return the Locale's region, or null if we are in the default language.
     */
    public final String getRegion() {
        return messages == null ? null : region;
    }

    /**
     * Return the translated string for the given key with no substitution parameters.
     * @param key - the message entry key.
     * @return either the translated value, or drop back to the default.
     */
    public final String getString(final String key) {
        // With a null map, placeholders stay exactly as written and a missing-key marker lists no
        // parameters.
        return getString(key, (Map<String, Object>) null);
    }

    /**
     * Positional arguments become map entries keyed by their index as text, so the first argument
     * fills {0} and the second {1}. A null array gives an empty map, and a null argument leaves
     * its placeholder unfilled.
     */
    public final String getString(final String key, final Object... parameters) {
        final Map<String, Object> h = new HashMap<>();
        if (parameters != null) {
            for (int i=0; i<parameters.length; i++) {
                h.put(String.valueOf(i), parameters[i]);
            }
        }
        return getString(key, h);
    }

    /**
     * Lookup order is bundle text, then getDefaultString, then missingKey. A key absent from the
     * bundle throws MissingResourceException, which is caught so that the default table is tried.
     * The default-language echo happens only on the bundle path, before the translation is
     * formatted.
     */
    public final String getString(final String key, final Map<String, Object> parameters) {
        if (messages != null) {
            try {
                final String s = messages.getString(key);
                if (s != null) {
                    if (addDefault) {
                        addDefault(key, parameters);
                    }
                    return parse(s, parameters);
                }
            }
            catch (final MissingResourceException x) {
                // fall through, and try the default messages
            }
        }
        final String s = getDefaultString(key);
        if (s != null) {
            return parse(s, parameters);
        }
        return missingKey(key, parameters);
    }
    
    /**
     * Builds a marker naming the key and its parameters, sorted by name as strings (so "10"
     * precedes "2"). Example: key "x" with {0=a, 1=b} gives "-=[Missing Message ID 'x';
     * Parameters=(0=a, 1=b)]=-". With a writer set, that full text goes to the writer as a WARNING
     * and the caller receives only "[Missing Message ID 'x']".
     */
    private final String missingKey(final String key, final Map<String, Object> parameters) {
        final StringBuilder msg = new StringBuilder(64);
        msg.append("-=[Missing Message ID '").append(key).append('\'');
        if (parameters != null) {
            final String[] keys = new String[parameters.size()];
            int n=0;
            for (final String k : parameters.keySet()) {
                keys[n++] = k;
            }
            Arrays.sort(keys);
            for (int j=0; j<keys.length; j++) {
                final String k = keys[j];
                msg
                .append((j==0) ? "; Parameters=(" : ", ")
                .append(k).append('=').append(parameters.get(k));
            }
            // An empty map adds no parenthesised list, only the key.
            if (keys.length > 0) {
                msg.append(')');
            }
        }
        msg.append("]=-");
        final PrintWriter myOutput = output;
        if (myOutput != null) {
            myOutput.println("WARNING: " + msg.toString());
            myOutput.flush();
            return "[Missing Message ID '" + key + "']";
        }
        return msg.toString();
    }
    
    /**
     * Prints the default-language text for a key, formatted with the same parameters and tagged
     * with defaultLang, so it can be compared with the translation; keys with no default print
     * nothing.
     */
    private final void addDefault(final String key, final Map<String, Object> parameters) {
        final PrintWriter myOutput = output;
        final String msg = getDefaultString(key);
        if ((msg != null) && (myOutput != null)) {
            final String val = parse(msg, parameters);
            final StringBuilder s = new StringBuilder(val.length() + 16);
            s.append("DEBUG[lang=").append(defaultLang).append("]: ").append(val);
            output.println(s.toString());
            output.flush();
        }
    }
    
    /**
     * Single-pass state machine over the message text. In text state, a backslash drops itself and
     * copies the next character literally, and '{' starts a placeholder. A double quote switches
     * to quote state, where quotes are kept and braces are plain text until the closing quote.
     * Nothing of a placeholder is emitted until its '}', so a message ending inside one loses
     * everything from that '{' on.
     */
    private final String parse(final String msg, final Map<String, Object> parameters) {
        final int msgLen = msg.length();
        // A capacity of one and a quarter times the input leaves room for substitutions that
        // lengthen the text.
        final StringBuilder text = new StringBuilder(msgLen + (msgLen >> 2));
        ArrayList<String> formatOpts = null;
        int startOfKey = -1;
        int endOfKey = -1;
        int startOfOpt = -1;
        int state = STATE_TEXT;
        int prevState = -1;
        for (int i=0; i<msgLen; i++) {
            final char c = msg.charAt(i);
            switch (state) {
            case STATE_TEXT:
                if (c == '\\') {
                    prevState = STATE_TEXT;
                    state = STATE_ESCAPE;
                } else if (c == '{') {
                    startOfKey = i + 1;
                    endOfKey = -1;
                    startOfOpt = -1;
                    state = STATE_KEY;
                } else {
                    if (c == '\"') {
                        state = STATE_QUOTE;
                    }
                    text.append(c);
                }
                break;
            case STATE_ESCAPE: // prevState contains the state into which we're returning
                text.append(c);
                state = prevState;
                break;
            case STATE_QUOTE:
                if (c == '\\') {
                    prevState = STATE_QUOTE;
                    state = STATE_ESCAPE;
                } else {
                    if (c == '\"') {
                        state = STATE_TEXT;
                    }
                    text.append(c);
                }
                break;
            // Inside braces, the first comma ends the key, and each later comma or the closing
            // brace ends an option. Example: "{0,number,integer}" gives key "0" and options
            // ["number", "integer"], while "{0}" gives key "0" and no options.
            case STATE_KEY:
                if (c == ',') {
                    if (startOfOpt == -1) {
                        endOfKey = i;
                    } else {
                        if (formatOpts == null) {
                            formatOpts = new ArrayList<>();
                        }
                        formatOpts.add(msg.substring(startOfOpt, i));
                    }
                    startOfOpt = i + 1;
                } else if (c == '}') {
                    if (startOfOpt == -1) {
                        endOfKey = i;
                    } else {
                        if (formatOpts == null) {
                            formatOpts = new ArrayList<>();
                        }
                        formatOpts.add(msg.substring(startOfOpt, i));
                    }
                    final Object value = (parameters == null) ? null : parameters.get(msg.substring(startOfKey, endOfKey));
                    String result = null;
                    // An absent or null parameter is written back with its braces and options,
                    // e.g. "{when,date}", so the gap stays visible in the output.
                    if (value == null) {
                        text.append('{').append(msg.substring(startOfKey, i)).append('}');
                    } else if (formatOpts == null) {
                        result = value.toString();
                    } else if (formatOpts.contains("date") || formatOpts.contains("time")) {
                        Date d;
                        if (value instanceof Date) {
                            d = (Date)value;
                        } else if (value instanceof Calendar) {
                            d = ((Calendar)value).getTime();
                        } else {
                            result = value.toString();
                            d = null;
                        }
                        if (d != null) {
                            int dateLenOption;
                            if (formatOpts.contains("full")) {
                                dateLenOption = DateFormat.FULL;
                            } else if (formatOpts.contains("long")) {
                                dateLenOption = DateFormat.LONG;
                            } else if (formatOpts.contains("medium")) {
                                dateLenOption = DateFormat.MEDIUM;
                            } else if (formatOpts.contains("short")) {
                                dateLenOption = DateFormat.SHORT;
                            } else {
                                dateLenOption = DateFormat.LONG;
                            }
                            DateFormat df;
                            if (formatOpts.contains("date")) {
                                df = DateFormat.getDateInstance(dateLenOption, locale);
                            } else {
                                df = DateFormat.getTimeInstance(dateLenOption, locale);
                            }
                            result = df.format(d);
                        }
                    } else if (formatOpts.contains("number")) {
                        NumberFormat nf;
                        // The style is chosen in order: percent, currency, integer, otherwise
                        // plain number, each for the constructor's Locale.
                        if (formatOpts.contains("percent")) {
                            nf = NumberFormat.getPercentInstance(locale);
                        } else if (formatOpts.contains("currency")) {
                            nf = NumberFormat.getCurrencyInstance(locale);
                        } else if (formatOpts.contains("integer")) {
                            nf = NumberFormat.getIntegerInstance(locale);
                        } else {
                            nf = NumberFormat.getNumberInstance(locale);
                        }
                        // A value that is no number is shown as its text, as for a date.
                        result = (value instanceof Number) ? nf.format(value) : value.toString();
                    } else {
                        result = value.toString();
                    }
                    if (result != null) {
                        // The "toentities" option escapes <, >, & and double quote as entities
                        // after formatting, e.g. a<b becomes a&lt;b; the extra sixteenth of
                        // capacity allows for a few such expansions.
                        if ((formatOpts != null) && formatOpts.contains("toentities")) {
                            final int resLen = result.length();
                            final int bufLen = resLen + (resLen >> 4);
                            final StringBuilder t = new StringBuilder(bufLen);
                            for (int j=0; j<resLen; j++) {
                                final char ch = result.charAt(j);
                                if (ch == '<') {
                                    t.append("&lt;");
                                } else if (ch == '>') {
                                    t.append("&gt;");
                                } else if (ch == '&') {
                                    t.append("&amp;");
                                } else if (ch == '\"') {
                                    t.append("&quot;");
                                } else {
                                    t.append(ch);
                                }
                            }
                            result = t.toString();
                        }
                        text.append(result);
                    }
                    // Options are cleared so they don't carry over into the next placeholder,
                    // while the list itself is reused.
                    if (formatOpts != null) {
                        formatOpts.clear();
                    }
                    state = STATE_TEXT;
                }
                break;
            default:
                break;
            }
        }
        return text.toString();
    }
    
    /**
     * Parser states for parse; STATE_ESCAPE returns to whichever state was recorded in prevState.
     */
    private static final int STATE_TEXT = 0;
    private static final int STATE_ESCAPE = 1;
    private static final int STATE_QUOTE = 2;
    private static final int STATE_KEY = 3;
    /**
     * Null when no bundle was found for the basename and locale; lookups then use the defaults
     * only.
     */
    private final ResourceBundle messages;
    private final String language;
    private final String region;
    private final Locale locale;
    /**
     * defaultLang, addDefault and output are set together by setPrintWriter; a null output means
     * no warnings and no echoes.
     */
    private String defaultLang;
    private boolean addDefault;
    private PrintWriter output;
}
