package cft.isd.security.sks.cert;

import java.security.cert.PKIXCertPathValidatorResult;

/**
 * Stand-in for the crypto layer's path validation result: the JDK's PKIX result.
 */
public class SKSCertPathValidatorResult extends PKIXCertPathValidatorResult {
    public SKSCertPathValidatorResult(PKIXCertPathValidatorResult result) {
        super(result.getTrustAnchor(), result.getPolicyTree(), result.getPublicKey());
    }
}
