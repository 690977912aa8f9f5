/*
 * Keeps one private key and its certificate chain in memory and moves them between the KeyStore
 * calls, PKCS#12 bytes and the card controller. Every load first clears the key and chain and
 * records the key usage and exportability, then fills them from the card or from the PKCS#12 bags.
 * Each successful load or set ends by handing the key and the chain's first certificate to the
 * provider's remember, which createCMS later reads. Storing builds fresh PKCS#12 data through
 * encode, which refuses when the last file load used CRYPT_NOT_EXPORTABLE.
 */
package com.taltavia.isd.sks.security.provider.service;

import cft.isd.security.sks.card.CardController;
import cft.isd.security.sks.cert.PKIXChecker;
import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.security.provider.service.params.PKCS11Parameter;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Stand-in for the crypto layer's key stores. Each holds one key entry (alias "key", also reached
 * with a null alias) with its certificate chain, possibly none yet.
 * PKCS12: read from and written to a PKCS#12 file (BouncyCastle's PKCS#12 builders, AES-256/PBES2
 * and an HMAC-SHA256 MAC). PKCS11: the key of one usage in the virtual card's current container
 * (RSA or GOST by provider); the card must accept its PIN, and changes are written to it at once.
 */
final class SKSKeyStore extends KeyStoreSpi {
    private static final String ALIAS = "key";
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    private final SKSProviderSpi provider;
    private final boolean card;
    private int keyUsage = 1;
    private boolean exportable = true;
    private PrivateKey key;
    private X509Certificate[] chain;
    private Date date = new Date();

    SKSKeyStore(SKSProviderSpi provider, boolean card) {
        this.provider = provider;
        this.card = card;
    }

    private boolean isEntry(String alias) {
        return key != null && (alias == null || ALIAS.equals(alias));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return isEntry(alias) ? key : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return isEntry(alias) && chain != null ? chain.clone() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return isEntry(alias) ? cert() : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return isEntry(alias) ? date : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        engineSetKeyEntry(alias, key.getEncoded(), chain);
    }

    /** the key as PKCS#8; a key without chain waits for its certificate */
    @Override
    public void engineSetKeyEntry(String alias, byte[] pkcs8, Certificate[] chain) throws KeyStoreException {
        try {
            this.key = decodeKey(pkcs8);
            this.chain = chain == null || chain.length == 0 ? null : toX509(chain);
            this.date = new Date();
            if (card) {
                cardController().writeKey(isGost(), keyUsage, key.getEncoded());
                if (this.chain != null) cardController().writeCert(isGost(), keyUsage, this.chain[0].getEncoded());
            }
        } catch (IOException | GeneralSecurityException | EngineException | RuntimeException ex) {
            throw new KeyStoreException("can't set the key: " + ex.getMessage(), ex);
        }
        provider.remember(keyUsage, key, cert());
    }

    /** attaches the certificate, with its chain to a trusted certificate, to the key it belongs to */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        X509Certificate x509 = (X509Certificate) cert;
        try {
            if (key == null || !matches(key, x509.getPublicKey())) {
                throw new KeyStoreException("no key for the certificate",
                        new EngineException.NoKeyException("no key for " + x509.getSubjectX500Principal()));
            }
        } catch (IOException ex) {
            throw new KeyStoreException(ex.getMessage(), ex);
        }
        try {
            PKIXCertPathBuilderResult res = PKIXChecker.build(x509);
            List<X509Certificate> list = new ArrayList<>();
            for (Certificate c : res.getCertPath().getCertificates()) list.add((X509Certificate) c);
            list.add(res.getTrustAnchor().getTrustedCert());
            chain = list.toArray(new X509Certificate[0]);
        } catch (GeneralSecurityException ex) {
            String msg = "no chain to a trusted certificate: " + ex.getMessage();
            throw new KeyStoreException(msg, new EngineException.CertChainBuildException(msg, ex));
        }
        if (card) {
            try {
                cardController().writeCert(isGost(), keyUsage, x509.getEncoded());
            } catch (EngineException | GeneralSecurityException ex) {
                throw new KeyStoreException(ex.getMessage(), ex);
            }
        }
        provider.remember(keyUsage, key, cert());
    }

    @Override
    public void engineDeleteEntry(String alias) {
        if (isEntry(alias)) {
            key = null;
            chain = null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(key == null ? Collections.emptyList() : Collections.singletonList(ALIAS));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return key != null && ALIAS.equals(alias);
    }

    @Override
    public int engineSize() {
        return key == null ? 0 : 1;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return chain != null && chain[0].equals(cert) ? ALIAS : null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        stream.write(encode(password));
    }

    /** FSStoreParameter writes the file; the card store has nothing left to write */
    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        if (card) return;
        if (!(param instanceof FSStoreParameter)) throw new IllegalArgumentException("FSStoreParameter expected");
        File file = ((FSStoreParameter) param).getFile();
        if (!((FSStoreParameter) param).isOverwrite() && file.exists()) throw new IOException(file + " exists");
        byte[] data = encode(password(param));
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.write(file.toPath(), data);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        load(stream == null ? null : stream.readAllBytes(), password, 1, true);
    }

    /** FSLoadParameter: its file (absent: empty store), usage and mode; PKCS11Parameter: its key usage */
    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {
        char[] password = param == null ? null : password(param);
        if (param instanceof FSLoadParameter) {
            File file = ((FSLoadParameter) param).getFile();
            load(!card && file.isFile() ? Files.readAllBytes(file.toPath()) : null, password,
                    SKSProvider.getKeyUsage(file),
                    ((FSLoadParameter) param).getMode() != IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
        } else {
            boolean exchange = param instanceof PKCS11Parameter && ((PKCS11Parameter) param).getKeyUsage() <= 0;
            load(null, password, exchange ? 0 : 1, true);
        }
    }

    /** the card's key of that usage, else the PKCS#12 data (null: empty store) */
    private void load(byte[] pkcs12, char[] password, int keyUsage, boolean exportable)
            throws IOException, CertificateException {
        this.key = null;
        this.chain = null;
        this.keyUsage = keyUsage;
        this.exportable = exportable;
        if (card) {
            loadCard(password);
        } else if (pkcs12 != null) {
            read(pkcs12, password);
        }
        provider.remember(keyUsage, key, cert());
    }

    private X509Certificate cert() {
        return chain == null ? null : chain[0];
    }

    private boolean isGost() {
        return provider.getSKSInfo().isGost();
    }

    private static CardController cardController() throws EngineException {
        CardController c = SKS.getCardController();
        if (c == null) throw new EngineException("no card: SKS is not started");
        return c;
    }

    private static char[] password(KeyStore.LoadStoreParameter param) {
        KeyStore.ProtectionParameter p = param.getProtectionParameter();
        return p instanceof KeyStore.PasswordProtection ? ((KeyStore.PasswordProtection) p).getPassword() : null;
    }

    private static X509Certificate[] toX509(Certificate[] certs) throws CertificateException, IOException {
        X509Certificate[] res = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) res[i] = CertificateParser.parseCertificate(certs[i].getEncoded());
        return res;
    }

    /** a given password is the PIN; without one the card asks unless it accepted its PIN already */
    private void loadCard(char[] pin) throws IOException, CertificateException {
        try {
            CardController c = cardController();
            if (!c.login(pin)) throw new IOException("wrong PIN", new UnrecoverableKeyException("wrong PIN"));
            byte[][] entry = c.readKey(isGost(), keyUsage);
            if (entry[0] != null) key = decodeKey(entry[0]);
            if (key != null && entry[1] != null) chain = new X509Certificate[]{CertificateParser.parseCertificate(entry[1])};
        } catch (EngineException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void read(byte[] data, char[] password) throws IOException, CertificateException {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            PKCS12PfxPdu pfx = new PKCS12PfxPdu(data);
            if (pfx.hasMac() && (password == null
                    || !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password))) {
                throw new IOException("wrong password", new UnrecoverableKeyException("wrong password"));
            }
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
            for (ContentInfo info : pfx.getContentInfos()) {
                PKCS12SafeBagFactory bags = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                        ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : bags.getSafeBags()) {
                    Object value = bag.getBagValue();
                    if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                        key = decodeKey(((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor).getEncoded());
                    } else if (value instanceof PrivateKeyInfo) {
                        key = decodeKey(((PrivateKeyInfo) value).getEncoded());
                    } else if (value instanceof X509CertificateHolder) {
                        certs.add(CertificateParser.parseCertificate(((X509CertificateHolder) value).getEncoded()));
                    }
                }
            }
        } catch (PKCSException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        // the key's own certificate first, then the rest of the chain
        for (X509Certificate c : certs) {
            if (key != null && matches(key, c.getPublicKey())) {
                certs.remove(c);
                certs.add(0, c);
                chain = certs.toArray(new X509Certificate[0]);
                break;
            }
        }
    }

    private byte[] encode(char[] password) throws IOException {
        if (!exportable) throw new IOException("the key was loaded as not exportable");
        try {
            PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
            byte[] keyId = chain == null ? null : MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
            if (chain != null) {
                PKCS12SafeBag[] bags = new PKCS12SafeBag[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    PKCS12SafeBagBuilder bag = new JcaPKCS12SafeBagBuilder(chain[i]);
                    if (i == 0) addAttributes(bag, keyId);
                    bags[i] = bag.build();
                }
                pfx.addEncryptedData(encryptor(password), bags);
            }
            if (key != null) {
                PKCS12SafeBagBuilder bag = new JcaPKCS12SafeBagBuilder(key, encryptor(password));
                addAttributes(bag, keyId);
                pfx.addData(bag.build());
            }
            return pfx.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256), password)
                    .getEncoded(ASN1Encoding.DER);
        } catch (GeneralSecurityException | OperatorCreationException | PKCSException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static void addAttributes(PKCS12SafeBagBuilder bag, byte[] keyId) {
        bag.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(ALIAS));
        if (keyId != null) bag.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, new DEROctetString(keyId));
    }

    private static OutputEncryptor encryptor(char[] password) throws OperatorCreationException {
        return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC)
                .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
                .setIterationCount(10000).build(password);
    }

    /** a BouncyCastle key from its PKCS#8 encoding (any algorithm BouncyCastle knows) */
    private static PrivateKey decodeKey(byte[] pkcs8) throws IOException {
        return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
    }

    /** whether the public key belongs to the private key (RSA: same modulus, EC/GOST: Q = d * G) */
    private static boolean matches(PrivateKey key, PublicKey pub) throws IOException {
        PublicKey bcPub = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
        if (key instanceof RSAPrivateKey && bcPub instanceof RSAPublicKey) {
            return ((RSAPrivateKey) key).getModulus().equals(((RSAPublicKey) bcPub).getModulus());
        }
        if (key instanceof ECPrivateKey && bcPub instanceof ECPublicKey) {
            ECPrivateKey k = (ECPrivateKey) key;
            return Arrays.equals(k.getParameters().getG().multiply(k.getD()).normalize().getEncoded(false),
                    ((ECPublicKey) bcPub).getQ().getEncoded(false));
        }
        return false;
    }
}
