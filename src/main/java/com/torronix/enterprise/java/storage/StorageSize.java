package com.torronix.enterprise.java.storage;

/**
 * An amount of storage, in bytes.
 */
public record StorageSize(long bytes) {

    private static final long MEBIBYTE = 1024L * 1024L;

    private static final long GIBIBYTE = 1024L * MEBIBYTE;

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
