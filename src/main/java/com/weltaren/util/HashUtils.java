/*
 * Hashes a string's UTF-8 bytes with MessageDigest and renders the digest as two lower-case hex
 * digits per byte; sha1, md5 and computeHash all go through digest.
 */
package com.weltaren.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex digests. A null input gives null.
 */
public class HashUtils {

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    /**
     * The hash the points server signs its replies with (SHA-1 of the joined values).
     */
    public static String computeHash(String text) {
        return sha1(text);
    }

    private static String digest(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as "ff" and
                // 10 as "0a"; a SHA-1 digest gives 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
