/*
 * An unchecked exception that carries just the message it is given.
 */
package com.torronix.enterprise.kubernetes.client.exception;

public class ResetPasswordException extends RuntimeException {

    public ResetPasswordException(String message) {
        super(message);
    }
}
