package com.taltavia.isd.sks.wrapper;

import cft.isd.security.sks.cert.PKIXChecker;
import cft.isd.security.sks.utils.CertificateParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the crypto engine's certificate check: validity period, then a PKIX chain (JDK)
 * to one of the trusted certificates, revocation off (the JDK's builder validates the path it builds).
 */
public final class EngineWrapper {

    private EngineWrapper() {
    }

    /** appends the trust anchor's DN (RFC 2253) to dn when the chain holds */
    public static void validateCertificateChain(byte[] der, StringBuilder dn) throws EngineException {
        X509Certificate cert;
        try {
            cert = CertificateParser.parseCertificate(der);
        } catch (IOException | GeneralSecurityException ex) {
            throw new EngineException("bad certificate: " + ex.getMessage(), ex);
        }
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            throw new EngineException.CertExpiredException(ex.getMessage(), ex);
        }
        try {
            PKIXCertPathBuilderResult res = PKIXChecker.build(cert);
            dn.append(res.getTrustAnchor().getTrustedCert().getSubjectX500Principal().getName());
        } catch (GeneralSecurityException ex) {
            throw new EngineException.CertChainBuildException(ex.getMessage(), ex);
        }
    }
}
