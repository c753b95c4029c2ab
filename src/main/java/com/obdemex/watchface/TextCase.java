/*
 * Maps the transform codes "n", "uc" and "lc" to a text case, defaulting to NONE otherwise.
 */
package com.obdemex.watchface;

public enum TextCase {
    NONE, UPPER_CASE, LOWER_CASE;

    public static TextCase parse(String input) {
        if ("n".equals(input)) {
            return NONE;
        } else if ("uc".equals(input)) {
            return UPPER_CASE;
        } else if ("lc".equals(input)) {
            return LOWER_CASE;
        }
        return NONE;
    }
}
