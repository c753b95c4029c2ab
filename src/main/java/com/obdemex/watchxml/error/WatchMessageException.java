package com.obdemex.watchxml.error;

/**
 * Checked exception carrying only a message, with no underlying cause.
 */
public class WatchMessageException extends Exception {
    public WatchMessageException(String msg) {
        super(msg);
    }
}
