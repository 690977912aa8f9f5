package com.taltavia.tools;

/**
 * Stand-in for the maker's Base64 tool. Decoding is lenient: line breaks and other characters
 * outside the Base64 alphabet are skipped, as in PEM bodies.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
