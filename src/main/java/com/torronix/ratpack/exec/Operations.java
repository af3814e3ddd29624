package com.torronix.ratpack.exec;

import java.util.function.Function;

import ratpack.exec.Operation;

public final class Operations {

    private Operations() {
    }

    /**
     * One operation running the operation of each item in turn; it fails with the first that fails.
     */
    public static <T> Operation all(Iterable<T> items, Function<? super T, Operation> operation) {
        Operation result = Operation.noop();
        for (T item : items) {
            result = result.next(operation.apply(item));
        }
        return result;
    }

}
