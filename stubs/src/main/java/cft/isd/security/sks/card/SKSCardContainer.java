package cft.isd.security.sks.card;

import java.security.cert.X509Certificate;

/**
 * Stand-in for one key container of the smart card: which of its four keys (RSA and GOST,
 * signing and exchange) are present, and their certificates (null when none).
 */
public class SKSCardContainer {
    private final int id;
    private final String name;
    /** in slot order: RSA sign, RSA exchange, GOST sign, GOST exchange */
    private final boolean[] keys;
    private final X509Certificate[] certs;

    public SKSCardContainer(int id, String name, boolean[] keys, X509Certificate[] certs) {
        this.id = id;
        this.name = name;
        this.keys = keys;
        this.certs = certs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getRSASignKeyPresent() {
        return keys[0];
    }

    public X509Certificate getRSASignCert() {
        return certs[0];
    }

    public boolean getRSACryptKeyPresent() {
        return keys[1];
    }

    public X509Certificate getRSACryptCert() {
        return certs[1];
    }

    public boolean getGOSTSignKeyPresent() {
        return keys[2];
    }

    public X509Certificate getGOSTSignCert() {
        return certs[2];
    }

    public boolean getGOSTCryptKeyPresent() {
        return keys[3];
    }

    public X509Certificate getGOSTCryptCert() {
        return certs[3];
    }
}
