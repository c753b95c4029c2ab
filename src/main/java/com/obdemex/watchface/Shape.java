/*
 * Maps a layer's shape attribute to one of seven constants, matching capitalised names exactly.
 */
package com.obdemex.watchface;

public enum Shape {
    SQUARE, CIRCLE, TRIANGLE, PENTAGON, HEXAGON, STAR, HEART;

    public static Shape parse(String s) {
        if ("Square".equals(s))
            return SQUARE;
        else if ("Circle".equals(s))
            return CIRCLE;
        else if ("Triangle".equals(s))
            return TRIANGLE;
        else if ("Pentagon".equals(s))
            return PENTAGON;
        else if ("Hexagon".equals(s))
            return HEXAGON;
        else if ("Star".equals(s))
            return STAR;
        else if ("Heart".equals(s))
            return HEART;
        // Null or unmatched names, including lowercase "circle", fall back to SQUARE.
        return SQUARE;
    }
}
