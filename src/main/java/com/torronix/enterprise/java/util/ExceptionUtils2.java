package com.torronix.enterprise.java.util;

public final class ExceptionUtils2 {

    private ExceptionUtils2() {
    }

    /**
     * Runs the action, rethrowing a checked exception unchecked.
     */
    public static void uncheck(CheckedRunnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The throwable itself when it is unchecked, else a {@link RuntimeException} caused by it.
     */
    public static RuntimeException wrap(Throwable throwable) {
        return throwable instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException(throwable);
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

}
