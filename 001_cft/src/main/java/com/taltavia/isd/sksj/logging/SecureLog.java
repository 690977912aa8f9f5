package com.taltavia.isd.sksj.logging;

/**
 * Forms of data that are safe to write to the log.
 */
public final class SecureLog {

    /**
     * Reveals no content of the document, only whether it is there and its length.
     */
    public static String parse(String document) {
        return document == null ? "null" : "document of " + document.length() + " chars";
    }

    private SecureLog() {
    }
}
