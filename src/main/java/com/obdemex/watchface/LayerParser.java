/*
 * Builds a single Layer from the SAX attributes of one element. buildLayer reads each attribute by
 * name and stores it on Layer, using Java reflection helpers for numbers, colours and plain text.
 * Values that cannot be used are appended to layer.errors and the field is reset or skipped. Each
 * parser owns one Layer instance, so a second buildLayer call overwrites that same object and
 * replaces its error list.
 */
package com.obdemex.watchface;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class LayerParser {
    private Layer layer;
    private Attributes attributes;

    public LayerParser(Attributes attributes) {
        this.attributes = attributes;
        this.layer = new Layer();
    }

    private String getAttribute(String name) {
        return this.attributes.getValue(name);
    }

    /**
     * getField finds only public fields, including inherited ones. A name Layer lacks raises
     * NoSuchFieldException, which is logged and leaves the layer untouched.
     */
    private void applyFloat(String attribute, String field) {
        try {
            Class layerClass = this.layer.getClass();
            String value = this.getAttribute(attribute);
            Field fieldObj = layerClass.getField(field);
            fieldObj.setAccessible(true);
            if (value != null) {
                try {
                    float fval = Float.parseFloat(value);
                    // Int fields receive the float truncated toward zero, e.g. "12.7" stores 12
                    // and "-3.9" stores -3.
                    if (fieldObj.getType() == Integer.TYPE) {
                        fieldObj.setInt(this.layer, (int) fval);
                    } else {
                        fieldObj.setFloat(this.layer, fval);
                    }
                    return;
                } catch (NumberFormatException ignored) {
                    // An unparseable number is recorded, then control falls through to the zero
                    // assignment below.
                    KeyValue kv = new KeyValue(field, value);
                    this.layer.errors.add(kv);
                }
            }
            // Reached when the attribute is absent or did not parse. The boxed Integer 0 is
            // accepted by both int and float fields through widening.
            fieldObj.set(this.layer, 0);
        } catch (IllegalAccessException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        } catch (NoSuchFieldException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        }
    }

    private void applyObject(String attribute, String field) {
        try {
            Class layerClass = this.layer.getClass();
            String value = this.getAttribute(attribute);
            Field fieldObj = layerClass.getField(field);
            fieldObj.setAccessible(true);
            if (value != null) {
                try {
                    // Any IllegalArgumentException from fromHex counts as a bad colour, which is
                    // recorded and the field nulled.
                    WatchColor parsedColor = WatchColor.fromHex(value);
                    fieldObj.set(this.layer, parsedColor);
                    return;
                } catch (IllegalArgumentException ignored) {
                    KeyValue kv = new KeyValue(field, value);
                    this.layer.errors.add(kv);
                }
            }
            // Missing or invalid colours both leave the field null, so callers must handle a null
            // colour.
            fieldObj.set(this.layer, null);
        } catch (IllegalAccessException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        } catch (NoSuchFieldException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        }
    }

    private void applyString(String attribute, String field) {
        try {
            Class layerClass = this.layer.getClass();
            String value = this.getAttribute(attribute);
            Field fieldObj = layerClass.getField(field);
            fieldObj.setAccessible(true);
            if (value != null) {
                // Dynamic text is rejected rather than stored, and unlike the other helpers the
                // field is not assigned at all in this case.
                if (ExpressionDetector.isDynamicText(value)) {
                    KeyValue kv = new KeyValue(field, value);
                    this.layer.errors.add(kv);
                } else {
                    fieldObj.set(this.layer, value);
                }
            } else {
                // An absent attribute gives an empty string, not null.
                fieldObj.set(this.layer, "");
            }
        } catch (IllegalAccessException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        } catch (NoSuchFieldException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        }
    }

    Layer buildLayer() {
        // Must run before any apply helper, since they append to this list.
        layer.errors = new ArrayList<>();
        // Enum parsers such as this one map missing or unknown values to a default constant
        // instead of recording an error.
        layer.type = LayerType.parse(this.getAttribute("type"));
        this.applyFloat("x", "x");
        this.applyFloat("y", "y");
        this.applyFloat("rotation", "rotation");
        this.applyFloat("skew_x", "skew_x");
        this.applyFloat("skew_y", "skew_y");
        this.applyFloat("opacity", "opacity");
        layer.alignment = Alignment.fromCode(this.getAttribute("alignment"));
        // Directly read attributes like path, font, ring_type and cond_grid are stored unvalidated
        // and may be null.
        layer.path = this.getAttribute("path");
        this.applyFloat("width", "width");
        this.applyFloat("height", "height");
        this.applyObject("color", "color");
        this.applyObject("color_dim", "color_dim");
        layer.display = DisplayMode.fromString(this.getAttribute("display"));
        this.applyString("text", "text");
        this.applyFloat("text_size", "text_size");
        layer.font = this.getAttribute("font");
        layer.textCase = TextCase.parse(this.getAttribute("transform"));
        this.applyFloat("radius", "radius");
        layer.ring_type = this.getAttribute("ring_type");
        this.applyFloat("show_every", "show_every");
        this.applyString("hide_text", "hide_text");
        layer.rotatedText = RotatedText.parse(this.getAttribute("rotated_text"));
        this.applyFloat("angle_start", "angle_start");
        this.applyFloat("angle_end", "angle_end");
        this.applyFloat("m_width", "m_width");
        this.applyFloat("m_height", "m_height");
        this.applyFloat("m_count", "m_count");
        // The m_hour and m_minute attributes land in differently named fields, hour and minute.
        layer.hour = Size.parse(this.getAttribute("m_hour"));
        layer.minute = Size.parse(this.getAttribute("m_minute"));
        this.applyObject("color2", "color2");
        layer.shape = Shape.parse(this.getAttribute("shape"));
        layer.curveDir = Direction.fromString(this.getAttribute("curve_dir"));
        this.applyFloat("cond_value", "cond_value");
        layer.condGrid = this.getAttribute("cond_grid");
        return this.layer;
    }
}
