package com.taltavia.tools.utils;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the maker's file tool; hands on to commons-io.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Writes the bytes to the file, replacing it and creating missing parent folders. */
    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
    }
}
