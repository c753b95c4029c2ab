/*
 * Checked exception wrapping the underlying cause of a parse failure.
 */
package com.obdemex.watchxml.error;

public class WatchParseException extends Exception {
    public WatchParseException(Throwable ex) {
        super(ex);
    }
}
