/*
 * Turns a layer's type attribute into one of eight constants by exact, case-sensitive match.
 */
package com.obdemex.watchface;

import android.util.Log;

enum LayerType {
    IMAGE, TEXT, SHAPE, TEXT_RING, MARKERS, MARKERS_HM, TEXT_CURVED, IMAGE_COND;

    public static LayerType parse(String type) {
        if ("image".equals(type)) {
            return IMAGE;
        } else if ("text".equals(type)) {
            return TEXT;
        } else if ("shape".equals(type)) {
            return SHAPE;
        } else if ("text_ring".equals(type)) {
            return TEXT_RING;
        } else if ("markers".equals(type)) {
            return MARKERS;
        } else if ("markers_hm".equals(type)) {
            return MARKERS_HM;
        } else if ("text_curved".equals(type)) {
            return TEXT_CURVED;
        } else if ("image_cond".equals(type)) {
            return IMAGE_COND;
        } else {
            // Null or unrecognised types are logged and then treated as TEXT, so parsing never
            // fails here.
            Log.e(LayerType.class.getCanonicalName(), "Unknown layer type:" + type);
            return TEXT;
        }
    }
}
