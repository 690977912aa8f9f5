package com.taltavia.isd.sks.security.provider.service.params;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

import java.io.File;
import java.security.KeyStore;

/**
 * Stand-in for the crypto layer's file store load parameter: the PKCS#12 file, its password and
 * the import mode (CRYPT_EXPORTABLE unless given).
 */
public class FSLoadParameter implements KeyStore.LoadStoreParameter {
    private final File file;
    private final KeyStore.ProtectionParameter protection;
    private final IMPORT_KEY_MODE mode;

    public FSLoadParameter(File file, char[] password) {
        this(file, password, IMPORT_KEY_MODE.CRYPT_EXPORTABLE);
    }

    public FSLoadParameter(File file, char[] password, IMPORT_KEY_MODE mode) {
        this.file = file;
        this.protection = new KeyStore.PasswordProtection(password);
        this.mode = mode;
    }

    public File getFile() {
        return file;
    }

    public IMPORT_KEY_MODE getMode() {
        return mode;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protection;
    }
}
