/*
 * Shared AES/CBC helpers for the subclasses. aesEncrypt prepends a random block to the plaintext
 * and encrypts it with a second random IV, and aesDecrypt uses the first ciphertext block as the
 * IV for the rest. Keys are strings that alignKey pads or cuts to a fixed length before they
 * become key bytes. Base64 uses Android's NO_WRAP mode, so the encoded text has no line breaks.
 */
package com.beltador.gamelib.utils.tlog.secure;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AESEnDecrypt implements EnDecrypt {

    public static final String KEY_ALGORITHM = "AES";
    public static final String CIPHER_AES_CBC_PKCS7Padding = "AES/CBC/PKCS7Padding";
    public static final String CIPHER_AES_256_CBC_PKCS7Padding = "AES_256/CBC/PKCS7Padding";
    public static final String DEFAULT_VALUE = "0";
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static byte[] aesDecrypt(byte[] encryptData, String pipe, String key, int ivLen, int keyLen) throws Exception {
        Cipher cipher = Cipher.getInstance(pipe);
        // Under CBC, ciphertext block 0 is exactly the chaining input for block 1. Using it as the
        // IV and decrypting only the remainder therefore recovers the plaintext without the random
        // prefix. This relies on ivLen being the 16-byte AES block size, which both subclasses
        // pass.
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOf(encryptData, ivLen)); // iv向量
        // 设置密钥参数
        cipher.init(Cipher.DECRYPT_MODE, makeSecretKeySpec(key, keyLen), iv); // 设置密钥和初始化向量参数
        // 把需要解密的消息解密
        return cipher.doFinal(Arrays.copyOfRange(encryptData, ivLen, encryptData.length));
    }

    public static byte[] aesEncrypt(byte[] newCont, String pipe, String key, int ivLen, int keyLen) throws Exception {
        Cipher cipher = Cipher.getInstance(pipe);
        // 构造向量参数
        byte[] iv = new byte[ivLen]; // 随机生成 ivLen 字节作为iv
        new SecureRandom().nextBytes(iv);
        // 构造加密内容 前置16位随机块，其密文块即解密时的IV向量
        byte[] newContent = new byte[newCont.length + iv.length];
        System.arraycopy(iv, 0, newContent, 0, iv.length);
        System.arraycopy(newCont, 0, newContent, iv.length, newCont.length);
        new SecureRandom().nextBytes(iv); // 加密另用一个随机向量，相同明文每次得到不同密文
        IvParameterSpec ivps = new IvParameterSpec(iv); // iv向量
        cipher.init(Cipher.ENCRYPT_MODE, makeSecretKeySpec(key, keyLen), ivps); // 设置密钥和初始化向量参数
        // 把需要加密的消息加密
        return cipher.doFinal(newContent);
    }

    /**
     * Repeats suffix until the length reaches keylen, then cuts to keylen chars. For example,
     * "abc" with 16 and "0" becomes "abc" followed by thirteen zeros, and a longer key keeps only
     * its first keylen chars.
     */
    public static String alignKey(String key, int keylen, String suffix) {
        StringBuilder keyBuilder = new StringBuilder(key);
        while (keyBuilder.length() < keylen) {
            keyBuilder.append(suffix);
        }
        return keyBuilder.substring(0, keylen);
    }

    public static byte[] decode64(String content) {
        return Base64.decode(content, Base64.NO_WRAP);
    }

    public static String encode64(byte[] content) {
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    public static SecretKeySpec makeSecretKeySpec(final String key, final int keylen) {
        final String _key = alignKey(key, keylen, DEFAULT_VALUE);
        final byte[] keyBytes = _key.getBytes(UTF8);
        return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
    }

}
