package com.taltavia.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the maker's stream reading tool; hands on to commons-io.
 */
public final class IOUtils {

    private IOUtils() {
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(input);
    }

    /** Reads the whole stream as text in the platform charset. */
    public static String toString(InputStream input) throws IOException {
        return org.apache.commons.io.IOUtils.toString(input, Charset.defaultCharset());
    }
}
