/*
 * Holds the settings of one watch-face layer as public fields that LayerParser fills by name,
 * partly through reflection, on top of the position, size, rotation and opacity fields inherited
 * from ElementConfig. The getters clamp stored values before use. The four size helpers turn a
 * Size into pixel measures. CIRCLE and TRIANGLE share MEDIUM's values, and NONE or null falls back
 * to them as well.
 */
package com.obdemex.watchface;

import java.util.List;

class Layer extends ElementConfig implements Cloneable {
    // Attributes whose values could not be applied to this layer
    public List<KeyValue> errors;
    public LayerType type;
    public Alignment alignment;
    public DisplayMode display;
    public RotatedText rotatedText;
    public Direction curveDir;
    public Shape shape;

    public float getRotationAngle() {
        return this.rotation;
    }

    public float getOpacity() {
        // A value outside 0..100 is treated as fully transparent, e.g. 150 or -5 gives 0, while 0
        // and 100 are returned as is.
        if ((this.opacity < 0) || (this.opacity > 100)) {
            return 0f;
        }

        return this.opacity;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String condGrid;

    public TextCase textCase;

    public Size hour;

    public Size minute;

    public String path;

    public int getWidth() {
        // A negative width, e.g. -20, is reported as 0; height below follows the same rule.
        return this.width < 0 ? 0 : this.width;
    }

    public int getHeight() {
        return this.height < 0 ? 0 : this.height;
    }

    /**
     * Uses == comparisons, so a null Size is accepted and falls through to the default. TYNY 4,
     * SMALL 6, MEDIUM/CIRCLE/TRIANGLE 8, LARGE 12, XLARGE 16, anything else 8.
     */
    public int getDotSize(Size dsize) {
        if (dsize == Size.TYNY) {
            return 4;
        } else if (dsize == Size.SMALL) {
            return 6;
        } else if ((dsize == Size.MEDIUM) || (dsize == Size.CIRCLE) || (dsize == Size.TRIANGLE)) {
            return 8;
        } else if (dsize == Size.LARGE) {
            return 12;
        } else if (dsize == Size.XLARGE) {
            return 16;
        }
        return 8;
    }

    /**
     * Same mapping shape as getDotSize: 10, 12, 14, 18, 22, with 14 for NONE or null.
     */
    public int getTickLength(Size dsize) {
        if (dsize == Size.TYNY) {
            return 10;
        } else if (dsize == Size.SMALL) {
            return 12;
        } else if ((dsize == Size.MEDIUM) || (dsize == Size.CIRCLE) || (dsize == Size.TRIANGLE)) {
            return 14;
        } else if (dsize == Size.LARGE) {
            return 18;
        } else if (dsize == Size.XLARGE) {
            return 22;
        }
        return 14;
    }

    /**
     * Stroke widths run 2, 3, 4, 6, 8, with 4 for NONE or null.
     */
    public int getStrokeWidth(Size dsize) {
        if (dsize == Size.TYNY) {
            return 2;
        } else if (dsize == Size.SMALL) {
            return 3;
        } else if ((dsize == Size.MEDIUM) || (dsize == Size.CIRCLE) || (dsize == Size.TRIANGLE)) {
            return 4;
        } else if (dsize == Size.LARGE) {
            return 6;
        } else if (dsize == Size.XLARGE) {
            return 8;
        }
        return 4;
    }

    /**
     * Label sizes run 10, 14, 26, 30, 34, with 26 for NONE or null.
     */
    public int getLabelSize(Size dsize) {
        if (dsize == Size.TYNY) {
            return 10;
        } else if (dsize == Size.SMALL) {
            return 14;
        } else if ((dsize == Size.MEDIUM) || (dsize == Size.CIRCLE) || (dsize == Size.TRIANGLE)) {
            return 26;
        } else if (dsize == Size.LARGE) {
            return 30;
        } else if (dsize == Size.XLARGE) {
            return 34;
        }
        return 26;
    }

    /**
     * Widens Object.clone's protected access only to this package and its subclasses, and
     * delegates entirely to the superclass copy.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
