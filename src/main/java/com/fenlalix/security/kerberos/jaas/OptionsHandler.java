/*
 * Reads typed values from a map of options, trimming each value before use. Values must be
 * Strings, or the casts throw ClassCastException.
 */
package com.fenlalix.security.kerberos.jaas;

import java.util.Map;
import java.util.StringTokenizer;

public class OptionsHandler {
    private final Map                      options;

    public OptionsHandler(final Map options) {
        this.options = options;
    }

    public boolean getBoolean(final String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(final String name, boolean defaultValue) {
        boolean result = defaultValue;
        final String val = (String)options.get(name);
        if ( val != null) {
            // A present value counts as true only if it reads true ignoring case, so any other
            // present value, such as yes, gives false rather than the default.
            result = "true".equalsIgnoreCase(val.trim());
        }
        return result;
    }

    public boolean getBoolean(final String[] name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(final String[] name, boolean defaultValue) {
        boolean result = defaultValue;
        for (int i=0; i<name.length; i++) {
          final String val = (String)options.get(name[i]);
          if ( val != null) {
            result = "true".equalsIgnoreCase(val.trim());
            // The first name that is present decides the result even when its value is not true,
            // and later names are never consulted.
            break;  // stop searching at the first one found
          }
        }
        return result;
    }

    public String getString(final String name) {
        return getString(name, null);
    }

    String getString(final String name, String defaultValue) {
        String result = defaultValue;
        String val = (String)options.get(name);
        if ( val != null) {
            result = val.trim();
        }
        return result;
    }

    public String[] getStrings(final String name) {
        return getStrings(name, new String[0]);  // return empty array if none found
    }

    public String[] getStrings(final String name, String[] defaults) {
        final String val = getString(name);
        // A present but blank value gives an empty array, not the defaults.
        return val != null ? tokenize(val) : defaults;
    }

    private static String[] tokenize(final String value) {
        // Only spaces separate tokens, and each token is lowercased, so "Foo  BAR" gives foo and
        // bar.
        final StringTokenizer st = new StringTokenizer(value, " ");
        final int nTokens = st.countTokens();
        final String[] results = new String[nTokens];
        for (int ix = 0; ix < nTokens && st.hasMoreTokens(); ++ix) {
            results[ix] = st.nextToken().trim().toLowerCase();
        }
        return results;
    }
}
