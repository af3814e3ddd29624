package com.torronix.ratpack.metrics.core;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Creates metrics the way the application's registry does, so metrics made before registration behave like those
 * made by it.
 */
public final class MetricFactory {

    private MetricFactory() {
    }

    public static Histogram histogram() {
        return new Histogram(new ExponentiallyDecayingReservoir());
    }

    /**
     * Rates are measured on the given clock.
     */
    public static Meter meter(Clock clock) {
        return new Meter(new com.codahale.metrics.Clock() {
            @Override
            public long getTick() {
                return TimeUnit.MILLISECONDS.toNanos(clock.millis());
            }

            @Override
            public long getTime() {
                return clock.millis();
            }
        });
    }

    /**
     * The histogram registered under the name, created and registered if there is none yet.
     */
    public static Histogram histogram(MetricRegistry metricRegistry, String name) {
        return metricRegistry.histogram(name, MetricFactory::histogram);
    }

    /**
     * The meter registered under the name, created on the given clock and registered if there is none yet.
     */
    public static Meter meter(MetricRegistry metricRegistry, String name, Clock clock) {
        return metricRegistry.meter(name, () -> meter(clock));
    }

    /**
     * A gauge reading the supplier each time it is read.
     */
    public static <T> Gauge<T> gauge(Supplier<T> supplier) {
        return supplier::get;
    }

}
