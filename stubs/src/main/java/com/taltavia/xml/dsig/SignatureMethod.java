package com.taltavia.xml.dsig;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * Stand-in for the XML-signature library's signature methods. The component installs a factory;
 * the signer and the verifier take every signature method from it.
 */
public final class SignatureMethod {

    public interface Factory {
        /** a Signature (not initialised) for a signature-method URI; unsupported URI -> NoSuchAlgorithmException */
        Signature getInstance(String signatureMethodUri) throws GeneralSecurityException;
    }

    private static volatile Factory factory;

    private SignatureMethod() {
    }

    public static void setFactory(Factory factory) {
        SignatureMethod.factory = factory;
    }

    public static Signature getInstance(String uri) throws GeneralSecurityException {
        Factory f = factory;
        if (f == null) {
            throw new NoSuchAlgorithmException("no signature method factory installed for " + uri);
        }
        return f.getInstance(uri);
    }
}
