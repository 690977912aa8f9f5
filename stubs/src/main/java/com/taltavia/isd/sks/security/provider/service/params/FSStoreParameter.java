package com.taltavia.isd.sks.security.provider.service.params;

import java.io.File;
import java.security.KeyStore;

/**
 * Stand-in for the crypto layer's file store write parameter: the PKCS#12 file to write, its
 * password and whether an existing file may be replaced. The key usage is implied by the file.
 */
public class FSStoreParameter implements KeyStore.LoadStoreParameter {
    private final File file;
    private final KeyStore.ProtectionParameter protection;
    private final boolean overwrite;

    public FSStoreParameter(int keyUsage, File file, char[] password, boolean overwrite) {
        this(keyUsage, file, new KeyStore.PasswordProtection(password), overwrite);
    }

    public FSStoreParameter(int keyUsage, File file, KeyStore.ProtectionParameter protection, boolean overwrite) {
        this.file = file;
        this.protection = protection;
        this.overwrite = overwrite;
    }

    public File getFile() {
        return file;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protection;
    }
}
