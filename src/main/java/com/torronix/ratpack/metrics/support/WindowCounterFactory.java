package com.torronix.ratpack.metrics.support;

import com.github.rollingmetrics.counter.SmoothlyDecayingRollingCounter;
import com.github.rollingmetrics.counter.WindowCounter;
import com.google.inject.Inject;

import java.time.Clock;
import java.time.Duration;

/**
 * Creates counters of the events within a rolling time window, measured on the injected clock.
 */
public class WindowCounterFactory {

    private final Clock clock;

    @Inject
    public WindowCounterFactory(Clock clock) {
        this.clock = clock;
    }

    /**
     * The window is split into the given number of chunks; the oldest chunk decays as time moves on.
     */
    public WindowCounter createWindowCounter(int chunks, Duration window) {
        return new SmoothlyDecayingRollingCounter(window, chunks, clock::millis);
    }

}
