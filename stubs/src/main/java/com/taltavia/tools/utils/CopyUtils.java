package com.taltavia.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's stream copy tool; hands on to commons-io.
 */
public final class CopyUtils {

    private CopyUtils() {
    }

    /** Copies the whole input to the output; neither stream is closed. Returns the bytes copied. */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        return org.apache.commons.io.IOUtils.copy(input, output);
    }
}
