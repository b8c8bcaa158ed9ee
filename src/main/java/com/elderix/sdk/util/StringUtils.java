/*
 * String helpers: empty and blank tests, random alphanumeric strings, lowercase hex digests built
 * by one shared routine, and the file extension of a url.
 */
package com.elderix.sdk.util;

import java.security.MessageDigest;
import java.util.Random;

public class StringUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn from the 62 in CHARS through the shared Random; zero length
        // gives "".
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    /** Hex SHA-1 of the text; callers cut a prefix of it for file names. */
    public static String getHash(String s) {
        return digest("SHA-1", s);
    }

    /** The extension of the url's last path segment with its dot (".png"), or "". */
    public static String getExtension(String url) {
        if (url == null) return "";
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        return dot > slash ? url.substring(dot) : "";
    }

    private static String digest(String algorithm, String s) {
        // A null input, or any failure in getInstance or encoding, yields null.
        if (s == null) return null;
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking to 0..255 and printing two hex digits per byte gives 32 characters for MD5
            // and 40 for SHA-1.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
