/*
 * Unchecked, so any call can throw it without a throws clause; it carries only a message.
 */
package com.obrorix.empalink;

/**
 * A refused SDK call, such as a connection to a device the profile does not allow.
 */
public class EmpaException extends RuntimeException {
    public EmpaException(String message) {
        super(message);
    }
}
