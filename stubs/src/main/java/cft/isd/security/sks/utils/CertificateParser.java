package cft.isd.security.sks.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Stand-in for the crypto layer's certificate helper: X.509 certificates (DER or PEM) through the
 * JDK's factory, and their Base64 DER form.
 */
public final class CertificateParser {

    private CertificateParser() {
    }

    public static X509Certificate parseCertificate(byte[] data) throws CertificateException, IOException {
        if (data == null) throw new IOException("no certificate data");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
    }

    /** null for no certificate */
    public static String getBase64(X509Certificate cert) throws CertificateEncodingException {
        return cert == null ? null : Base64.getEncoder().encodeToString(cert.getEncoded());
    }
}
