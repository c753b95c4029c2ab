/*
 * Wraps an ARGB int parsed from a hex string given without its leading #; equality compares only
 * that int.
 */
package com.obdemex.watchface;

import android.graphics.Color;

public class WatchColor {
    public static final WatchColor WHITE = fromHex("ffffff");
    public static final WatchColor BLACK = fromHex("000000");
    /**
     * Six-digit input gets full alpha, so ffffff becomes 0xFFFFFFFF.
     */
    private int value;

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot parse as a color.
     */
    public static WatchColor fromHex(String colorValue) {
        WatchColor watchColor = new WatchColor();
        watchColor.value = Color.parseColor("#" + colorValue);
        return watchColor;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = true;
        if (other == null) {
            equal = false;
        } else if (other == this) {
            equal = true;
        } else if (other.getClass() != getClass()) {
            equal = false;
        } else if (((WatchColor) other).value != this.value) {
            equal = false;
        }
        return equal;
    }
}
