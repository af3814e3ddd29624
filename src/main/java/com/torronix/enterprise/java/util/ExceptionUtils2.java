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

    /**
     * The first throwable of the given type in the cause chain, starting with the throwable itself; null if none.
     */
    public static <E extends Throwable> E findCause(Throwable throwable, Class<E> type) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

}
