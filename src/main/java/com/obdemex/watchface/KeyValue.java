/*
 * Pairs a key with a value in package-private mutable fields.
 */
package com.obdemex.watchface;

public class KeyValue {
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String key;
    String value;
}
