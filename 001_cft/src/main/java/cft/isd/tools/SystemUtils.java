package cft.isd.tools;

/**
 * Facts about the running system.
 */
public final class SystemUtils {

    public static boolean isWinOS() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    private SystemUtils() {
    }
}
