package com.torronix.ratpack.exec;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.func.Predicate;

public final class PromiseErrorMapper {

    private PromiseErrorMapper() {
    }

    /**
     * Replaces an error of the given type that matches the predicate by the mapper's error; other errors pass
     * unchanged.
     */
    public static <T, E extends Throwable> Function<Promise<T>, Promise<T>> mapError(Class<E> type, Predicate<? super E> predicate,
                                                                                   Function<? super E, ? extends Throwable> mapper) {
        return promise -> promise.flatMapError(type, e -> Promise.error(predicate.apply(e) ? mapper.apply(e) : e));
    }
}
