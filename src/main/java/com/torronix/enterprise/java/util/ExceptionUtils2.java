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
     * The throwable or the first of its causes that is of the type, else {@code null}.
     */
    public static <E extends Throwable> E findCause(Throwable throwable, Class<E> type) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

}
