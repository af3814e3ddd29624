/*
 * Builds one KeyTransactionMetrics per bound key transaction at construction and routes recorded
 * durations and outcomes to it; the same singleton serves as the recorder that executions receive.
 * Because the map is fixed once built, both record methods ignore a transaction that was not in
 * the injected set.
 */
package com.torronix.ratpack.metrics.keytransaction;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.exec.Operations;
import com.torronix.ratpack.metrics.core.MetricContributor;

import java.time.Clock;
import java.time.Duration;
import java.util.Set;

import ratpack.exec.Operation;

@Singleton
final class KeyTransactionRegistry implements MetricContributor, KeyTransactionRecorder {

    private final ImmutableMap<KeyTransaction, KeyTransactionMetrics> metricsByType;

    @Inject
    KeyTransactionRegistry(Set<KeyTransaction> types, Clock clock) {
        var builder = ImmutableMap.<KeyTransaction, KeyTransactionMetrics>builder();
        for (var type : types) {
            // Each transaction gets its own histogram and meters, all created with the injected
            // clock.
            builder.put(type, new KeyTransactionMetrics(type, clock));
        }
        this.metricsByType = builder.build();
    }

    @Override
    public Operation register(MetricRegistry metricRegistry) {
        // Each transaction's metrics yield their own registration Operation, and Operations.all
        // combines them into one.
        return Operations.all(metricsByType.values(), metrics -> metrics.register(metricRegistry));
    }

    @Override
    public void record(KeyTransaction keyTransactionType, Duration duration) {
        // A null result means the transaction was never bound, and the call does nothing.
        var metrics = metricsByType.get(keyTransactionType);
        if (metrics != null) {
            metrics.recordDuration(duration);
        }
    }

    @Override
    public void recordWithOutcome(KeyTransaction keyTransactionType, Duration duration, TransactionOutcome outcome) {
        var metrics = metricsByType.get(keyTransactionType);
        if (metrics != null) {
            metrics.recordOutcome(duration, outcome);
        }
    }

}
