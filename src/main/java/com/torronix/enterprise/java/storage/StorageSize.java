package com.torronix.enterprise.java.storage;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

/**
 * An amount of storage, in bytes.
 */
public record StorageSize(long bytes) {

    private static final long MEBIBYTE = 1024L * 1024L;

    private static final long GIBIBYTE = 1024L * MEBIBYTE;

    /**
     * Reads a size as config gives it: a number of bytes, or a number with a unit B, KiB, MiB or GiB (e.g. "5MiB").
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static StorageSize fromConfig(Object value) {
        return value instanceof Number number ? new StorageSize(number.longValue()) : parse(value.toString());
    }

    private static StorageSize parse(String value) {
        String text = value.trim().toUpperCase(Locale.ROOT);
        int unitStart = text.length();
        while (unitStart > 0 && Character.isLetter(text.charAt(unitStart - 1))) {
            unitStart--;
        }
        long amount = Long.parseLong(text.substring(0, unitStart).trim());
        long unit = switch (text.substring(unitStart)) {
            case "", "B" -> 1;
            case "KIB" -> 1024;
            case "MIB" -> MEBIBYTE;
            case "GIB" -> GIBIBYTE;
            default -> throw new IllegalArgumentException("Unknown unit of storage size: " + value);
        };
        return new StorageSize(Math.multiplyExact(amount, unit));
    }

    public static StorageSize ofMebibytes(long mebibytes) {
        return new StorageSize(Math.multiplyExact(mebibytes, MEBIBYTE));
    }

    public static StorageSize ofGibibytes(long gibibytes) {
        return new StorageSize(Math.multiplyExact(gibibytes, GIBIBYTE));
    }

    /**
     * The size in bytes; {@link ArithmeticException} when it does not fit an int.
     */
    public int getBytesAsInt() {
        return Math.toIntExact(bytes);
    }
}
