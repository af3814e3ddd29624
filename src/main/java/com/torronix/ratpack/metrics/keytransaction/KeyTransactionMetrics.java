/*
 * Holds the metrics for one key transaction: always a duration histogram, and one meter per
 * outcome only when the transaction records outcomes. register adds them to a MetricRegistry under
 * names the transaction builds, and the record methods update them.
 */
package com.torronix.ratpack.metrics.keytransaction;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Maps;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.core.MetricFactory;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;

import ratpack.exec.Operation;

final class KeyTransactionMetrics implements MetricContributor {

    private final KeyTransaction type;
    private final Histogram histogram;

    @Nullable
    private final Map<TransactionOutcome, Meter> outcomeMeters;

    KeyTransactionMetrics(KeyTransaction type, Clock clock) {
        this.type = type;
        this.histogram = MetricFactory.histogram();

        if (type.recordsOutcome()) {
            // Maps.toMap keys one meter by each of the three outcomes, so the lookup in
            // recordOutcome finds a meter for any non-null outcome.
            this.outcomeMeters = Maps.toMap(Set.of(TransactionOutcome.values()), c -> MetricFactory.meter(clock));
        } else {
            this.outcomeMeters = null;
        }
    }

    @Override
    public Operation register(MetricRegistry metricRegistry) {
        return Operation.of(() -> {
            metricRegistry.register(type.timeMetricName(), histogram);

            // Without outcome meters, only the time metric is registered.
            if (outcomeMeters != null) {
                outcomeMeters.forEach((outcome, meter) ->
                    metricRegistry.register(type.outcomeMetricName(outcome), meter)
                );
            }
        });
    }

    public void recordDuration(Duration duration) {
        // Durations are stored in whole milliseconds and truncated, so 1.9 ms is recorded as 1.
        histogram.update(duration.toMillis());
    }

    public void recordOutcome(Duration duration, TransactionOutcome outcome) {
        recordDuration(duration);

        // For a transaction without outcome meters, the duration is still recorded and the outcome
        // is dropped.
        if (outcomeMeters != null) {
            var meter = outcomeMeters.get(outcome);
            if (meter != null) {
                meter.mark();
            }
        }
    }

}
