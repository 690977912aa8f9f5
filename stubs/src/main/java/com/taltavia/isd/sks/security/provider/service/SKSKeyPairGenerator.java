package com.taltavia.isd.sks.security.provider.service;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the crypto layer's key pair generator: RSA (2048 bits unless a size is given) and
 * GOST3410 (GOST R 34.10-2012 256 bits, parameter set Tc26 A), made by BouncyCastle.
 */
final class SKSKeyPairGenerator extends KeyPairGeneratorSpi {
    private final boolean rsa;
    private int keySize = 2048;
    private SecureRandom random = new SecureRandom();

    SKSKeyPairGenerator(String algorithm) {
        this.rsa = algorithm.equals("RSA");
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        this.keySize = keysize;
        if (random != null) this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(rsa ? "RSA" : "ECGOST3410-2012",
                    BouncyCastleProvider.PROVIDER_NAME);
            if (rsa) {
                gen.initialize(keySize, random);
            } else {
                gen.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"), random);
            }
            return gen.generateKeyPair();
        } catch (GeneralSecurityException ex) {
            throw new ProviderException(ex);
        }
    }
}
