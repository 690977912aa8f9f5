package com.taltavia.isd.sks.security.provider;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

import java.io.File;
import java.security.Provider;

/**
 * Stand-in for the crypto layer's provider base: the table entry it serves and the names of the
 * key files (signing prv_key.pfx, exchange prv_keyx.pfx, "_new" before the ".pfx" for renewal).
 */
public abstract class SKSProvider extends Provider {

    /** marks classes that work on an SKS provider */
    public interface Service {
    }

    private static final String NEW = "_new";
    private static final String EXT = ".pfx";

    private final SKS_PROVIDER info;

    protected SKSProvider(SKS_PROVIDER info) {
        super(info.getName(), "1.0", info.getInfo());
        this.info = info;
    }

    public SKS_PROVIDER getSKSInfo() {
        return info;
    }

    public File getKeystoreFile(boolean toSign, String dir, boolean renew) {
        return new File(dir, (toSign ? "prv_key" : "prv_keyx") + (renew ? NEW : "") + EXT);
    }

    /** the main file of a renewal file */
    public File getKeystoreFile(File renewFile) {
        String name = renewFile.getName();
        return new File(renewFile.getParentFile(), name.substring(0, name.length() - (NEW + EXT).length()) + EXT);
    }

    public boolean isNewKeystore(File file) {
        return file.getName().endsWith(NEW + EXT);
    }

    /** key usage of a key file: 0 for the exchange files, 1 otherwise */
    public static int getKeyUsage(File file) {
        return file != null && file.getName().startsWith("prv_keyx") ? 0 : 1;
    }
}
