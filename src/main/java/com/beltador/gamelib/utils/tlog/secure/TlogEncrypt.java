/*
 * Picks the log encryption setup once per process. The static block probes whether the provider
 * supplies the AES_256 CBC cipher and stores the answer in a flag that the three factories read on
 * each call. With support, callers get the 256-bit variant, EncryptedLogConverter and
 * X-Encrypt-Kid "2"; without it, they get the 128-bit variant, PlainLogConverter and X-Encrypt-Kid
 * "3".
 */
package com.beltador.gamelib.utils.tlog.secure;

import com.beltador.gamelib.function.Converter;
import com.zy.wqmt.PlainLogConverter;
import com.zy.wqmt.EncryptedLogConverter;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class TlogEncrypt {

    public static boolean supportAES256_CBC_PKCS7Padding = true;

    static {
        try {
            Cipher.getInstance(AESEnDecrypt.CIPHER_AES_256_CBC_PKCS7Padding);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            supportAES256_CBC_PKCS7Padding = false;
        }
    }

    public static EnDecrypt getEnDecrypt() {
        return supportAES256_CBC_PKCS7Padding ? new AES256_CBC_PKCS7Padding() : new AES_CBC_PKCS7Padding();
    }

    public static Converter<String, String> getLogConverter() {
        return supportAES256_CBC_PKCS7Padding ? new EncryptedLogConverter() : new PlainLogConverter();
    }

    /**
     * Returns a new map on each call, so callers may add headers to it. The algorithm header is
     * "aes-cbc" in both branches; only the Kid value differs.
     */
    public static Map<String, String> getRequestHeader() {
        HashMap<String, String> tlogHeaders = new HashMap<>();
        if (supportAES256_CBC_PKCS7Padding) {
            tlogHeaders.put("X-Encrypt-Alg", "aes-cbc");
            tlogHeaders.put("X-Encrypt-Kid", "2");
        } else {
            tlogHeaders.put("X-Encrypt-Alg", "aes-cbc");
            tlogHeaders.put("X-Encrypt-Kid", "3");
        }
        return tlogHeaders;
    }

}
