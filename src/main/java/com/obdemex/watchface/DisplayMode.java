/*
 * Parses a visibility mode: bd, b and d give ALWAYS, BRIGHT_ONLY and DIMMED_ONLY, and any other
 * code, null included, gives NEVER.
 */
package com.obdemex.watchface;

public enum DisplayMode {
    ALWAYS, BRIGHT_ONLY, DIMMED_ONLY, NEVER;

    public static DisplayMode fromString(String code) {
        if ("bd".equals(code))
            return ALWAYS;
        else if ("b".equals(code))
            return BRIGHT_ONLY;
        else if ("d".equals(code))
            return DIMMED_ONLY;
        else
            return NEVER;
    }
}
