package com.taltavia.isd.sksj.core;

/**
 * Code and text of the last error. The no-argument form means "no error": code 0, empty text.
 */
public class SKSJError {
    private final long code;
    private final String text;

    public SKSJError() {
        this(0, "");
    }

    public SKSJError(long code, String text) {
        this.code = code;
        this.text = text;
    }

    public long getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + text;
    }
}
