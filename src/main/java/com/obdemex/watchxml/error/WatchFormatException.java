/*
 * Checked exception carrying a message and underlying cause for format failures.
 */
package com.obdemex.watchxml.error;

public class WatchFormatException extends Exception {
    public WatchFormatException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
