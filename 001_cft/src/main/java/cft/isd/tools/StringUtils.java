package cft.isd.tools;

import java.io.File;

/**
 * Path string helpers. A null path stays null.
 */
public final class StringUtils {

    /**
     * Every '/' and '\' becomes the platform separator.
     */
    public static String fillBackSlash(String s) {
        return s == null ? null : s.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Appends the platform separator when the path does not end with it.
     */
    public static String sureFinSlashPresent(String s) {
        return s == null || s.endsWith(File.separator) ? s : s + File.separator;
    }

    private StringUtils() {
    }
}
