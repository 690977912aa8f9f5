/*
 * Turns an XML signature-method URI into a JCA Signature through two separate lookups:
 * SignatureAlgorithms picks the provider and a fixed URI table here gives the algorithm name. Both
 * lookups must succeed. The instance is requested by provider name, so that provider must be
 * registered with java.security.Security.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.xml.signature.SignatureAlgorithms;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.xml.dsig.SignatureMethod;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * Signatures for the signature-method URIs, from the SKS provider that
 * SignatureAlgorithms.selectAppropriateProvider picks for the URI.
 */
public class SKSSignatureMethodFactory implements SignatureMethod.Factory {

    @Override
    public Signature getInstance(String signatureMethodUri) throws GeneralSecurityException {
        SKS_PROVIDER provider = SignatureAlgorithms.selectAppropriateProvider(signatureMethodUri);
        String algorithm = getAlgorithm(signatureMethodUri);
        // If either lookup fails, this throws NoSuchAlgorithmException naming the URI, instead of
        // returning null or failing later inside Signature.getInstance.
        if (provider == null || algorithm == null) {
            throw new NoSuchAlgorithmException("unsupported signature method " + signatureMethodUri);
        }
        return Signature.getInstance(algorithm, provider.getName());
    }

    /**
     * Matches exactly and case-sensitively against the SignatureAlgorithms constants; any other
     * URI yields null.
     */
    private static String getAlgorithm(String uri) {
        if (SignatureAlgorithms.RSA.equals(uri)) {
            return "SHA1withRSA";
        } else if (SignatureAlgorithms.CPROv10.equals(uri)) {
            // ГОСТ Р 34.10-94
            return "GOST3411withGOST3410";
        } else if (SignatureAlgorithms.CPROv2.equals(uri)) {
            // ГОСТ Р 34.10-2001
            return "GOST3411withECGOST3410";
        } else if (SignatureAlgorithms.CPROv4_GOST3411_2012_256.equals(uri)) {
            return "GOST3411-2012-256withECGOST3410-2012-256";
        } else if (SignatureAlgorithms.CPROv4_GOST3411_2012_512.equals(uri)) {
            return "GOST3411-2012-512withECGOST3410-2012-512";
        }
        return null;
    }
}
