/*
 * Reversible string encryption keyed by a string; a null return means the operation failed.
 */
package com.beltador.gamelib.utils.tlog.secure;

/**
 * Encrypts and decrypts text with a key; null means it failed.
 */
public interface EnDecrypt {
    String encrypt(String value, String key);

    String decrypt(String value, String key);
}
