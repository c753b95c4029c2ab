/*
 * Parses capitalised size names for marker attributes. "Tiny" maps to the constant spelled TYNY.
 */
package com.obdemex.watchface;

public enum Size {
    NONE, TYNY, SMALL, MEDIUM, LARGE, XLARGE, CIRCLE, TRIANGLE;

    public static Size parse(String s) {
        if ("None".equals(s)) {
            return NONE;
        } else if ("Tiny".equals(s)) {
            return TYNY;
        } else if ("Small".equals(s)) {
            return SMALL;
        } else if ("Medium".equals(s)) {
            return MEDIUM;
        } else if ("Large".equals(s)) {
            return LARGE;
        } else if ("XLarge".equals(s)) {
            return XLARGE;
        } else if ("Circle".equals(s)) {
            return CIRCLE;
        } else if ("Triangle".equals(s)) {
            return TRIANGLE;
        }
        // Unmatched or null input gives NONE, which Layer's size helpers measure like MEDIUM.
        return NONE;
    }
}
