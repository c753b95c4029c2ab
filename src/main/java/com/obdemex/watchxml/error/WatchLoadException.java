package com.obdemex.watchxml.error;

/**
 * Checked exception wrapping the cause when a watch file cannot be loaded.
 */
public class WatchLoadException extends Exception {
    public WatchLoadException(Throwable ex) {
        super(ex);
    }
}
