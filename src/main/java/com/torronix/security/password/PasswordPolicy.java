/*
 * Checks a password against one rule, a minimum of eight characters, and gives the message that
 * states it.
 */
package com.torronix.security.password;

/**
 * The rule a system user password must meet.
 */
public final class PasswordPolicy {

    private static final int MIN_LENGTH = 8;

    private PasswordPolicy() {
    }

    public static boolean isValid(String password) {
        // A null password fails; length counts UTF-16 chars, so any eight characters pass.
        return password != null && password.length() >= MIN_LENGTH;
    }

    public static String description() {
        return "Password must be at least " + MIN_LENGTH + " characters long.";
    }
}
