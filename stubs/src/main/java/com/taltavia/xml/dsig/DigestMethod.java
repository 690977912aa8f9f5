package com.taltavia.xml.dsig;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XML-signature library's digest methods: a digest-method URI maps to a JCA
 * MessageDigest name and, for added implementations, a provider name.
 */
public final class DigestMethod {

    /** uri -> {JCA name, provider name or null for any provider} */
    private static final Map<String, String[]> IMPLEMENTATIONS = new ConcurrentHashMap<>(Map.of(
            "http://www.w3.org/2000/01/xmldsig/md5", new String[] {"MD5", null},
            "http://www.w3.org/2000/09/xmldsig#sha1", new String[] {"SHA-1", null},
            "http://www.w3.org/2001/04/xmlenc#sha256", new String[] {"SHA-256", null},
            "http://www.w3.org/2001/04/xmlenc#sha512", new String[] {"SHA-512", null}));

    private final MessageDigest messageDigest;

    private DigestMethod(MessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }

    public static void addImplementation(String uri, String jcaName, String providerName) {
        IMPLEMENTATIONS.put(uri, new String[] {jcaName, providerName});
    }

    /** An unknown URI or a provider that is not registered gives a GeneralSecurityException. */
    public static DigestMethod getInstance(String uri) throws GeneralSecurityException {
        String[] impl = IMPLEMENTATIONS.get(uri);
        if (impl == null) {
            throw new NoSuchAlgorithmException("unsupported digest method " + uri);
        }
        return new DigestMethod(impl[1] == null ? MessageDigest.getInstance(impl[0])
                : MessageDigest.getInstance(impl[0], impl[1]));
    }

    public void write(byte[] bytes) {
        messageDigest.update(bytes);
    }

    /** The digest of everything written so far; the method is then reset. */
    public byte[] getDigest() {
        return messageDigest.digest();
    }
}
