package com.taltavia.isd.tools.util;

/**
 * Stand-in for the maker's digest description: a digest algorithm name and a digest value
 * (Base64 text), as written in "algorithm=digest".
 */
public class DigestInfo {

    private final String algorithm;
    private final String digest;

    public DigestInfo(String algorithm, String digest) {
        this.algorithm = algorithm;
        this.digest = digest;
    }

    /**
     * Splits at the first '=' (the Base64 padding keeps its own '='): "SHA-1=qZk+NkcG=" gives
     * "SHA-1" and "qZk+NkcG=". Without '=' the whole text is the algorithm and the digest is null.
     */
    public static DigestInfo create(String info) {
        int i = info.indexOf('=');
        return i < 0 ? new DigestInfo(info, null) : new DigestInfo(info.substring(0, i), info.substring(i + 1));
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getDigest() {
        return digest;
    }

    @Override
    public String toString() {
        return algorithm + "=" + digest;
    }
}
