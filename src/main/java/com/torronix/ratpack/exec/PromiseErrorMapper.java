package com.torronix.ratpack.exec;

import java.util.function.Predicate;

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

}
