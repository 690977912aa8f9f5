package cft.isd.sksj.config;

/**
 * Run-time switches given as system properties.
 */
public final class Worker {

    /**
     * True when started with -Dsksj.debug=true.
     */
    public static boolean isDebug() {
        return "true".equals(System.getProperty("sksj.debug"));
    }

    private Worker() {
    }
}
