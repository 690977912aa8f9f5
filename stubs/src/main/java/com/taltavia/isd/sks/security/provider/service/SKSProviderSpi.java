/*
 * Registers each listed type and algorithm as a service. Its newInstance builds the key store, the
 * key pair generator or the PKIX builder and validator here, and passes every other pair to the
 * BouncyCastle provider registered with the JDK. Key stores share two slots through remember:
 * usage above zero fills slot 1, and zero or below fills slot 0. The slots are guarded by the keys
 * array's lock and read by createCMS to sign.
 */
package com.taltavia.isd.sks.security.provider.service;

import cft.isd.security.sks.cert.PKIXChecker;
import cft.isd.security.sks.cert.SKSCertPathParameters;
import cft.isd.security.sks.cert.SKSCertPathValidatorResult;
import cft.isd.security.sks.consts.PARAM_NAMES;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in for the crypto layer's provider: KeyStore PKCS12 (files) and PKCS11 (virtual card),
 * KeyPairGenerator RSA and GOST3410, CertPathBuilder/Validator PKIX against the trusted folder;
 * signatures and digests are BouncyCastle's. Remembers the key and certificate each store of this
 * provider loaded last, per key usage, for createCMS.
 */
public class SKSProviderSpi extends SKSProvider {

    private static final String[][] SERVICES = {
            {"KeyStore", "PKCS12"}, {"KeyStore", "PKCS11"},
            {"KeyPairGenerator", "RSA"}, {"KeyPairGenerator", "GOST3410"},
            {"Signature", "SHA1withRSA"}, {"Signature", "GOST3411withGOST3410"},
            {"Signature", "GOST3411withECGOST3410"},
            {"Signature", "GOST3411-2012-256withECGOST3410-2012-256"},
            {"Signature", "GOST3411-2012-512withECGOST3410-2012-512"},
            {"MessageDigest", "GOST3411"}, {"MessageDigest", "GOST3411-2012-256"},
            {"MessageDigest", "GOST3411-2012-512"}, {"MessageDigest", "SHA-1"},
            {"MessageDigest", "SHA-256"}, {"MessageDigest", "SHA-512"},
            {"CertPathBuilder", "PKIX"}, {"CertPathValidator", "PKIX"}};

    /** [key usage] -> key and certificate loaded last */
    private final PrivateKey[] keys = new PrivateKey[2];
    private final X509Certificate[] certs = new X509Certificate[2];

    public SKSProviderSpi(SKS_PROVIDER info) {
        super(info);
        for (String[] s : SERVICES) putService(new SKSService(s[0], s[1]));
    }

    private final class SKSService extends java.security.Provider.Service {
        SKSService(String type, String algorithm) {
            super(SKSProviderSpi.this, type, algorithm, SKSProviderSpi.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new SKSKeyStore(SKSProviderSpi.this, getAlgorithm().equals("PKCS11"));
                case "KeyPairGenerator":
                    return new SKSKeyPairGenerator(getAlgorithm());
                case "CertPathBuilder":
                    return new CertPathBuilderSpi() {
                        @Override
                        public CertPathBuilderResult engineBuild(CertPathParameters params) throws
                                CertPathBuilderException, InvalidAlgorithmParameterException {
                            if (!(params instanceof SKSCertPathParameters)) {
                                throw new InvalidAlgorithmParameterException("SKSCertPathParameters expected");
                            }
                            Object cert = ((SKSCertPathParameters) params).getParameter(PARAM_NAMES.CERT2CHK.getName());
                            try {
                                return PKIXChecker.build((X509Certificate) cert);
                            } catch (NoSuchAlgorithmException ex) {
                                throw new InvalidAlgorithmParameterException(ex);
                            }
                        }
                    };
                case "CertPathValidator":
                    return new CertPathValidatorSpi() {
                        @Override
                        public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params) throws
                                CertPathValidatorException, InvalidAlgorithmParameterException {
                            try {
                                return new SKSCertPathValidatorResult(PKIXChecker.validate(path));
                            } catch (NoSuchAlgorithmException ex) {
                                throw new InvalidAlgorithmParameterException(ex);
                            }
                        }
                    };
                default:
                    return Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)
                            .getService(getType(), getAlgorithm()).newInstance(param);
            }
        }
    }

    void remember(int keyUsage, PrivateKey key, X509Certificate cert) {
        int i = keyUsage > 0 ? 1 : 0;
        synchronized (keys) {
            keys[i] = key;
            certs[i] = cert;
        }
    }

    public void forgetKeys() {
        synchronized (keys) {
            Arrays.fill(keys, null);
            Arrays.fill(certs, null);
        }
    }

    /** DER CMS SignedData (attached, with the certificate) of the data's UTF-8 bytes */
    public byte[] createCMS(int keyUsage, String data) throws Exception {
        int i = keyUsage > 0 ? 1 : 0;
        PrivateKey key;
        X509Certificate cert;
        synchronized (keys) {
            key = keys[i];
            cert = certs[i];
        }
        if (key == null || cert == null) throw new EngineException.NoKeyException("no key with certificate loaded");
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
                .build(new JcaContentSignerBuilder(signatureAlgorithm(key))
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key), cert));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return gen.generate(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
    }

    private static String signatureAlgorithm(PrivateKey key) {
        String alg = key.getAlgorithm();
        if (alg.startsWith("ECGOST3410-2012")) {
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize() > 256
                    ? "GOST3411-2012-512withECGOST3410-2012-512" : "GOST3411-2012-256withECGOST3410-2012-256";
        }
        if (alg.startsWith("ECGOST3410")) return "GOST3411withECGOST3410";
        if (alg.startsWith("GOST3410")) return "GOST3411withGOST3410";
        return "SHA256withRSA";
    }
}
