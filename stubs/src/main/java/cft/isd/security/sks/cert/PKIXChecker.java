package cft.isd.security.sks.cert;

import cft.isd.security.sks.utils.CertificateParser;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in helper of the crypto layer: the JDK's PKIX path building and validation with the
 * trusted folder's certificates as anchors (and as intermediates), revocation off.
 */
public final class PKIXChecker {
    private static final Logger logger = LoggerFactory.getLogger(PKIXChecker.class);

    private PKIXChecker() {
    }

    public static PKIXCertPathBuilderResult build(X509Certificate cert) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertPathBuilderException {
        if (cert == null) throw new InvalidAlgorithmParameterException("no certificate to check");
        List<X509Certificate> trusted = trusted();
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors(trusted), target);
        params.setRevocationEnabled(false);
        List<Certificate> certs = new ArrayList<>(trusted);
        certs.add(cert);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
    }

    public static PKIXCertPathValidatorResult validate(CertPath path) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertPathValidatorException {
        PKIXParameters params = new PKIXParameters(anchors(trusted()));
        params.setRevocationEnabled(false);
        return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX").validate(path, params);
    }

    private static Set<TrustAnchor> anchors(List<X509Certificate> trusted) {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate c : trusted) anchors.add(new TrustAnchor(c, null));
        return anchors;
    }

    /** the readable certificates of the trusted folder; unreadable files are skipped */
    private static List<X509Certificate> trusted() {
        List<X509Certificate> list = new ArrayList<>();
        for (int i = 0; ; i++) {
            try (InputStream is = ResourceResolver.getTrustedCert(i)) {
                if (is == null) break;
                list.add(CertificateParser.parseCertificate(is.readAllBytes()));
            } catch (IOException | GeneralSecurityException ex) {
                logger.warn("trusted certificate {} skipped: {}", i, ex.getMessage());
            }
        }
        return list;
    }
}
