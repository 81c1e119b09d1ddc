/*
 * Parses an argument array into a map from option name to value, read back through has, get,
 * getInt and getLong; words not taken as an option or its value are skipped.
 */
package args;

import java.util.HashMap;
import java.util.Map;

/**
 * Command line options written "-name value", or "-name" alone for a flag.
 */
public class Args {
    private final Map<String, String> options = new HashMap<>();

    public Args(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                String name = args[i].substring(1);
                String value = null;
                // A following word that starts with "-" is the next option, which leaves this one
                // a flag with a null value.
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    value = args[++i];
                }
                options.put(name, value);
            }
        }
    }

    public boolean has(String name) {
        return options.containsKey(name);
    }

    public String get(String name) {
        return options.get(name);
    }

    /**
     * A flag or a missing option gives a null string, whose parse throws NumberFormatException, so
     * both cases return null.
     */
    public Integer getInt(String name) {
        try {
            return Integer.valueOf(get(name));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public Long getLong(String name) {
        try {
            return Long.valueOf(get(name));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
