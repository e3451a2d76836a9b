/*
 * AES-128 CBC variant of the shared helpers: encrypt turns a UTF-8 string into Base64 text using a
 * key aligned to 16 characters, and decrypt reverses it. Any exception, such as an unavailable
 * cipher or bad padding, is printed and becomes a null result, which EnDecryptWrapper uses to fall
 * through to its next handler.
 */
package com.beltador.gamelib.utils.tlog.secure;

public class AES_CBC_PKCS7Padding extends AESEnDecrypt {

    public static final int KEY_LEN = 16;
    public static final int IV_LEN = 16;

    @Override
    public String decrypt(String value, String key) {
        try {
            byte[] cNewCont = aesDecrypt(decode64(value), CIPHER_AES_CBC_PKCS7Padding, key, IV_LEN, KEY_LEN);
            return new String(cNewCont, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String encrypt(String value, String key) {
        try {
            byte[] newCont = value.getBytes(UTF8);
            byte[] encData = aesEncrypt(newCont, CIPHER_AES_CBC_PKCS7Padding, key, IV_LEN, KEY_LEN);
            return encode64(encData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
