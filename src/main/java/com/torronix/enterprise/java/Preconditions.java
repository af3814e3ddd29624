package com.torronix.enterprise.java;

import java.util.Objects;
import java.util.function.Supplier;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws {@link IllegalArgumentException} with the supplied message unless the condition holds.
     */
    public static void checkArgument(boolean condition, Supplier<String> message) {
        if (!condition) {
            throw new IllegalArgumentException(message.get());
        }
    }

    /**
     * Throws {@link NullPointerException} with the supplied message when the value is null.
     */
    public static <T> T checkNotNull(T value, Supplier<String> message) {
        if (value == null) {
            throw new NullPointerException(message.get());
        }
        return value;
    }

    /**
     * Throws {@link IllegalArgumentException} unless the two are equal.
     */
    public static void checkEquals(Object actual, Object expected) {
        checkArgument(Objects.equals(actual, expected), () -> "Expected " + expected + " but was " + actual);
    }
}
