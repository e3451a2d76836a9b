/*
 * Hashes a UTF-8 string with a named MessageDigest algorithm and renders the digest as lowercase
 * hex; md5 and sha are shortcuts that fix the algorithm.
 */
package com.beltador.gamelib.utils;

import java.security.MessageDigest;

public class EncryptUtils {
    public static String encrypt(String value, String method) {

        String result = null;
        // A null or whitespace-only value returns null without hashing.
        if (value == null || value.trim().length() == 0) return result;

        // A blank algorithm name falls back to MD5.
        if (method == null || method.trim().length() == 0) method = "MD5";

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(method);
            digest.reset();
            digest.update(value.getBytes("UTF-8"));

            result = hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String hex(byte[] array) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xff treats each byte as unsigned; {0x0F, (byte) 0xA0} gives "0fa0".
            sb.append(String.format("%02x", (array[i] & 0xff)));
        }
        return sb.toString();
    }

    public static String sha(String value) {
        return encrypt(value, "sha");
    }

    public static String md5(String value) {
        return encrypt(value, "md5");
    }


}
