/*
 * An unchecked exception for input that does not parse as expected.
 */
package com.beltador.gamelib.exception;

/**
 * Data that is not in the expected format.
 */
public class FormatException extends RuntimeException {
    public FormatException(String message) {
        super(message);
    }
}
