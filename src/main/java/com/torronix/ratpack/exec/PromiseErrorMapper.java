package com.torronix.ratpack.exec;

import java.util.function.Predicate;

import org.slf4j.Logger;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.util.Exceptions;

public final class PromiseErrorMapper {

    private PromiseErrorMapper() {
    }

    /**
     * Replaces an error of the given type that matches the predicate by the mapped error; other errors pass through
     * unchanged.
     */
    public static <T, E extends Throwable> Function<Promise<T>, Promise<T>> mapError(Class<E> type, Predicate<? super E> predicate,
                                                                                   java.util.function.Function<? super E, ? extends Throwable> mapper) {
        return promise -> promise.mapError(e -> type.isInstance(e) && predicate.test(type.cast(e)), e -> {
            throw Exceptions.toException(mapper.apply(type.cast(e)));
        });
    }

    /**
     * When the promise fails, runs the operation (e.g. a clean-up), trying up to {@code attempts} times and logging
     * each failed attempt, then fails with the promise's own error.
     */
    public static <T> Function<Promise<T>, Promise<T>> onErrorRun(int attempts, Logger log, String description, Operation operation) {
        return promise -> promise.flatMapError(error -> attempt(attempts, 1, log, description, operation).flatMap(Promise.error(error)));
    }

    private static Operation attempt(int attempts, int attempt, Logger log, String description, Operation operation) {
        return operation.promise().flatMapError(error -> {
            log.warn("{} failed (attempt {} of {}): {}", description, attempt, attempts, error.toString());
            return attempt < attempts ? attempt(attempts, attempt + 1, log, description, operation).promise() : Promise.value(null);
        }).operation();
    }

}
