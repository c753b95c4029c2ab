/*
 * Maps the short codes read from a layer's rotated_text attribute onto four constants. Matching is
 * exact and case-sensitive, so "Y" does not give ROTATE.
 */
package com.obdemex.watchface;

public enum RotatedText {
    UPRIGHT, ROTATE, ROTATE_INVERSE, ROTATE_UPRIGHT;

    /**
     * Unknown or null gives UPRIGHT.
     */
    public static RotatedText parse(String value) {
        if ("n".equals(value)) {
            return UPRIGHT;
        } else if ("y".equals(value)) {
            return ROTATE;
        } else if ("ri".equals(value)) {
            return ROTATE_INVERSE;
        } else if ("ru".equals(value)) {
            return ROTATE_UPRIGHT;
        }
        return UPRIGHT;
    }
}
