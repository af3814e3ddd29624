package com.torronix.ratpack.exec;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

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

    /**
     * Runs the step again and again until the stop condition holds before a round or the step yields false.
     */
    public static Operation loopUntil(BooleanSupplier stop, Promise<Boolean> step) {
        return Operation.flatten(() -> stop.getAsBoolean()
            ? Operation.noop()
            : step.flatMap(again -> again ? loopUntil(stop, step).promise() : Promise.value(null)).operation());
    }

}
