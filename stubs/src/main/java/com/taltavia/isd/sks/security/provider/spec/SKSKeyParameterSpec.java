package com.taltavia.isd.sks.security.provider.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the crypto layer's key generation spec: the request flags give the key usage
 * (1 signing for flags > 0, 0 key exchange otherwise).
 */
public class SKSKeyParameterSpec implements AlgorithmParameterSpec {
    private final int flags;

    public SKSKeyParameterSpec(int flags) {
        this.flags = flags;
    }

    public int getKeyUsage() {
        return flags > 0 ? 1 : 0;
    }
}
