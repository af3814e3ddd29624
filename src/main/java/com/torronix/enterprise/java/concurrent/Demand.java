/*
 * Holds a subscriber's outstanding demand in an AtomicLong, so threads adding requests and threads
 * counting delivered items can change it without locks.
 */
package com.torronix.enterprise.java.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

/**
 * The number of items a subscriber has requested and not yet received.
 */
public final class Demand {

    private final AtomicLong value;

    private Demand(long value) {
        this.value = new AtomicLong(value);
    }

    public static Demand of(long value) {
        return new Demand(value);
    }

    public long get() {
        return value.get();
    }

    /**
     * The operation is applied atomically, but under contention it may run more than once, so it
     * must have no side effects.
     */
    public void update(LongUnaryOperator operation) {
        value.updateAndGet(operation);
    }

    public long updateAndGet(LongUnaryOperator operation) {
        return value.updateAndGet(operation);
    }
}
