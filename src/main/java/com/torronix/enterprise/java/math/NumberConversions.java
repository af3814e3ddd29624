package com.torronix.enterprise.java.math;

public final class NumberConversions {

    private NumberConversions() {
    }

    /**
     * The value as an int; {@link IllegalArgumentException} when it does not fit.
     */
    public static int toInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " does not fit in an int");
        }
        return (int) value;
    }

    /**
     * The value as a short; {@link IllegalArgumentException} when it does not fit.
     */
    public static short toShort(int value) {
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException(value + " does not fit in a short");
        }
        return (short) value;
    }
}
