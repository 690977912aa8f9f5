package cft.isd.sksj;

import cft.isd.sksj.base.SKSJMount;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The tests' certification authority: an RSA CA made at run time, trusted through the
 * component's trusted/ folder, that issues certificates for PKCS#10 requests.
 */
public final class TestPki {

    public static final KeyPair CA_KEYS;
    public static final X509Certificate CA;
    private static long serial = System.currentTimeMillis();

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            CA_KEYS = rsaKeys();
            X500Name name = new X500Name("CN=Test CA,O=Test Bank");
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365),
                    name, CA_KEYS.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            CA = sign(builder, CA_KEYS.getPrivate());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Puts the CA into the component's trusted/ folder. */
    public static void trust() throws Exception {
        Path trusted = Paths.get(SKSJMount.getSKSJAppletDir(), "trusted");
        Files.createDirectories(trusted);
        Files.write(trusted.resolve("ca.cer"), CA.getEncoded());
    }

    /** A new RSA 2048 key pair. */
    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Reads a Base64 PKCS#10 request. */
    public static PKCS10CertificationRequest request(String base64Request) throws Exception {
        return new PKCS10CertificationRequest(Base64.getDecoder().decode(base64Request));
    }

    /** Issues a certificate for a Base64 PKCS#10 request, valid from notBefore to notAfter. */
    public static X509Certificate issue(String base64Request, Date notBefore, Date notAfter) throws Exception {
        PKCS10CertificationRequest request = request(base64Request);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(++serial),
                notBefore, notAfter, request.getSubject(), new JcaPKCS10CertificationRequest(request).getPublicKey());
        return sign(builder, CA_KEYS.getPrivate());
    }

    /** Issues a certificate valid now and returns it as the Base64 of its DER, as putCert takes it. */
    public static String issue(String base64Request) throws Exception {
        X509Certificate cert = issue(base64Request, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L * 365));
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** A certificate for the request's key, valid now, from a CA nobody trusts; Base64 of its DER. */
    public static String rogue(String base64Request) throws Exception {
        PKCS10CertificationRequest request = request(base64Request);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Rogue CA"), BigInteger.TEN,
                new Date(now - 60000), new Date(now + 86400000L), request.getSubject(), request.getSubjectPublicKeyInfo());
        return Base64.getEncoder().encodeToString(sign(builder, rsaKeys().getPrivate()).getEncoded());
    }

    /** Signs the certificate with the key (SHA256withRSA). */
    public static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key)));
    }

    private TestPki() {}
}
