package com.obdemex.watchface;

public enum RotatedText {
    UPRIGHT, ROTATE, ROTATE_INVERSE, ROTATE_UPRIGHT;

    /**
     * Only UPRIGHT and ROTATE are ever returned; "ri" and "ru" map onto those, and unknown or null
     * gives UPRIGHT.
     */
    public static RotatedText parse(String value) {
        if ("n".equals(value)) {
            return UPRIGHT;
        } else if ("y".equals(value)) {
            return ROTATE;
        } else if ("ri".equals(value)) {
            return UPRIGHT;
        } else if ("ru".equals(value)) {
            return ROTATE;
        }
        return UPRIGHT;
    }
}
