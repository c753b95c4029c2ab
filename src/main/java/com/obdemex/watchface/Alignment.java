/*
 * Nine anchor positions on a three-by-three grid. They are parsed from two-letter codes whose
 * first letter picks the row (t, c, b) and whose second letter picks the column (l, c, r).
 */
package com.obdemex.watchface;

public enum Alignment {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /**
     * Matching is case-sensitive and the middle row is written c, not m; unknown codes, upper-case
     * codes and null all fall back to MIDDLE_CENTER, the same as cc.
     */
    public static Alignment fromCode(String code) {
        if ("tl".equals(code))
            return TOP_LEFT;
        else if ("tc".equals(code))
            return TOP_CENTER;
        else if ("tr".equals(code))
            return TOP_RIGHT;
        else if ("cl".equals(code))
            return MIDDLE_LEFT;
        else if ("cc".equals(code))
            return MIDDLE_CENTER;
        else if ("cr".equals(code))
            return MIDDLE_RIGHT;
        else if ("bl".equals(code))
            return BOTTOM_LEFT;
        else if ("bc".equals(code))
            return BOTTOM_CENTER;
        else if ("br".equals(code))
            return BOTTOM_RIGHT;
        else
            return MIDDLE_CENTER;
    }
}
