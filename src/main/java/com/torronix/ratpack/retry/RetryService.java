package com.torronix.ratpack.retry;

import com.google.inject.Inject;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Predicate;

import ratpack.exec.Execution;
import ratpack.exec.Promise;
import ratpack.func.Function;

/**
 * Repeats promises until their value is acceptable or time runs out.
 */
public class RetryService {

    private final Clock clock;

    @Inject
    public RetryService(Clock clock) {
        this.clock = clock;
    }

    /**
     * Runs the promise again, pausing {@code every} in between, while its value matches {@code retry} and less than
     * {@code max} has passed since the first run; yields the last value.
     */
    public <T> Function<Promise<T>, Promise<T>> retryWhile(Duration max, Duration every, Predicate<? super T> retry) {
        return promise -> Promise.flatten(() -> attempt(promise, clock.instant().plus(max), every, retry));
    }

    private <T> Promise<T> attempt(Promise<T> promise, Instant deadline, Duration every, Predicate<? super T> retry) {
        return promise.flatMap(value -> retry.test(value) && clock.instant().isBefore(deadline)
            ? Execution.sleep(every).flatMap(() -> attempt(promise, deadline, every, retry))
            : Promise.value(value));
    }

}
