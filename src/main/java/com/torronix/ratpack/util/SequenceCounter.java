/*
 * Counter kept in an AtomicInteger that starts at 0, so the first next() returns 1.
 */
package com.torronix.ratpack.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out 1, 2, 3, ...
 */
public final class SequenceCounter {

    private final AtomicInteger last = new AtomicInteger();

    public int next() {
        return last.incrementAndGet();
    }

}
