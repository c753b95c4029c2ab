/*
 * Parses a direction from Up or Down, case-sensitively, with UP as the result for anything else,
 * null included.
 */
package com.obdemex.watchface;

public enum Direction {
    UP, DOWN;

    public static Direction fromString(String str) {
        if ("Up".equals(str))
            return UP;
        else if ("Down".equals(str))
            return DOWN;
        else
            return UP;
    }
}
