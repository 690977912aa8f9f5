package com.taltavia.isd.sks.security.provider.service.params;

import java.security.KeyStore;

/**
 * Stand-in for the crypto layer's card store parameter: the key usage (1 signing, 0 exchange) of
 * the key in the card's current container. The PIN is asked by the card.
 */
public class PKCS11Parameter implements KeyStore.LoadStoreParameter {
    private final int keyUsage;

    public PKCS11Parameter(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
