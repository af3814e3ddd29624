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

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

}
