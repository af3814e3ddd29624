package com.torronix.enterprise.java.io;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class Closeables {

    private Closeables() {
    }

    /**
     * Closes each one that is not null, all of them even when one fails; then throws the first failure, unchecked.
     */
    public static void closeAll(AutoCloseable... closeables) {
        Exception failure = null;
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure instanceof IOException e) {
            throw new UncheckedIOException(e);
        } else if (failure != null) {
            throw failure instanceof RuntimeException e ? e : new RuntimeException(failure);
        }
    }
}
