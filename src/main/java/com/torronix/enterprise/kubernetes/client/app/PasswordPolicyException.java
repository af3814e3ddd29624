/*
 * An unchecked exception that carries just the message it is given.
 */
package com.torronix.enterprise.kubernetes.client.app;

public class PasswordPolicyException extends RuntimeException {

    public PasswordPolicyException(String message) {
        super(message);
    }
}
