/*
 * Unchecked; for example ("bad id %d", 5) gives the message "bad id 5".
 */
package com.beltador.gamelib.exception;

/**
 * A misuse of the SDK; the message is {@code String.format(format, args)}.
 */
public class SdkException extends RuntimeException {
    public SdkException(String format, Object... args) {
        super(String.format(format, args));
    }
}
