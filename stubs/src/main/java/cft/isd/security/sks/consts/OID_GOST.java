package cft.isd.security.sks.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crypto layer's GOST algorithm names: readable names for GOST object
 * identifiers; any other name is returned unchanged.
 */
public final class OID_GOST {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("1.2.643.2.2.3", "GOST R 34.11-94 with GOST R 34.10-2001");
        NAMES.put("1.2.643.2.2.4", "GOST R 34.11-94 with GOST R 34.10-94");
        NAMES.put("1.2.643.2.2.19", "GOST R 34.10-2001");
        NAMES.put("1.2.643.2.2.20", "GOST R 34.10-94");
        NAMES.put("1.2.643.7.1.1.1.1", "GOST R 34.10-2012 256");
        NAMES.put("1.2.643.7.1.1.1.2", "GOST R 34.10-2012 512");
        NAMES.put("1.2.643.7.1.1.3.2", "GOST R 34.11-2012 256 with GOST R 34.10-2012 256");
        NAMES.put("1.2.643.7.1.1.3.3", "GOST R 34.11-2012 512 with GOST R 34.10-2012 512");
    }

    private OID_GOST() {
    }

    public static String getAlgorithm(String name) {
        if (name == null) return null;
        String oid = name.startsWith("OID.") ? name.substring(4) : name;
        return NAMES.getOrDefault(oid, name);
    }
}
