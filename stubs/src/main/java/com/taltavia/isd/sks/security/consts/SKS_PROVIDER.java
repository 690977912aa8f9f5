package com.taltavia.isd.sks.security.consts;

/**
 * Stand-in for the crypto layer's provider table: id, key carrier, JCA name and description of
 * each provider. Installed ones are created and registered by SKS.init.
 */
public enum SKS_PROVIDER {
    GPK_RSA(0, 0, "SKS_GPK_RSA", "RSA keys on the smart card", true),
    SUN(2, 0, "SKS_SUN", "RSA keys in PKCS#12 files", true),
    CPRO2(4, 0, "SKS_CPRO2", "GOST R 34.10-2012 keys in PKCS#12 files", true),
    CPRO2_I(4, 1, "SKS_CPRO2_I", "GOST R 34.10-2012 keys on key carrier 1", true),
    CPRO2_II(4, 2, "SKS_CPRO2_II", "GOST R 34.10-2012 keys on key carrier 2", true),
    CPRO2_III(4, 3, "SKS_CPRO2_III", "GOST R 34.10-2012 keys on key carrier 3", true),
    GPK_GOST(8, 0, "SKS_GPK_GOST", "GOST R 34.10-2012 keys on the smart card", true),
    MS_RSA(11, 0, "SKS_MS_RSA", "Windows CSP RSA keys", false),
    NONE(-1, 0, "SKS_NONE", "no provider", false);

    private final int id;
    private final int keyCarrier;
    private final String name;
    private final String info;
    private final boolean installed;

    SKS_PROVIDER(int id, int keyCarrier, String name, String info, boolean installed) {
        this.id = id;
        this.keyCarrier = keyCarrier;
        this.name = name;
        this.info = info;
        this.installed = installed;
    }

    /** id 4 picks the CPRO2 variant of the key carrier (0 or unknown carrier: files); unknown id gives NONE */
    public static SKS_PROVIDER getInstance(int id, int keyCarrier) {
        for (SKS_PROVIDER p : values()) {
            if (p.id == id && p.keyCarrier == keyCarrier) return p;
        }
        for (SKS_PROVIDER p : values()) {
            if (p.id == id && p.keyCarrier == 0) return p;
        }
        return NONE;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    /** carrier variants of CPRO2 count as installed but are not listed (see ProviderFactory) */
    public boolean isInstalled() {
        return installed;
    }

    public int getKeyCarrier() {
        return keyCarrier;
    }

    /** GOST keys rather than RSA */
    public boolean isGost() {
        return id == 4 || id == 8;
    }
}
