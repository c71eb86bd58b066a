/*
 * Unchecked, so it can leave any call without a throws clause; it carries only a message.
 */
package com.obrorix.empalink;

/**
 * The SDK cannot go on, for example without a valid configuration profile.
 */
public class EmpaRuntimeException extends RuntimeException {
    public EmpaRuntimeException(String message) {
        super(message);
    }
}
