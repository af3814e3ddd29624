/*
 * Holds Dropwizard histograms and meters for S3 multipart upload steps and aborts, which package
 * code updates through the record and mark methods. register publishes these same instances under
 * names prefixed with "objectstorage.s3.", but only once the returned operation runs.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.core.MetricFactory;

import java.time.Clock;
import java.time.Duration;

import ratpack.exec.Operation;

@Singleton
public final class S3Metrics implements MetricContributor {

    private static final String METRIC_PREFIX = "objectstorage.s3.";

    private final Histogram createUploadTime = MetricFactory.histogram();
    private final Histogram uploadPartTime = MetricFactory.histogram();
    private final Histogram uploadPartSize = MetricFactory.histogram();
    private final Histogram completeUploadTime = MetricFactory.histogram();
    private final Meter abortMeter;
    private final Meter abortErrorMeter;

    @Inject
    public S3Metrics(Clock clock) {
        // The meters are built from the injected clock, which drives their rate calculations.
        this.abortMeter = MetricFactory.meter(clock);
        this.abortErrorMeter = MetricFactory.meter(clock);
    }

    @Override
    public Operation register(MetricRegistry metricRegistry) {
        return Operation.of(() -> {
            // The suppliers hand over the already-updated instances, so values recorded before
            // registration show up under these names, unless the registry already holds a metric
            // with that name.
            metricRegistry.histogram(prefixed("store.createUpload.time"), () -> createUploadTime);
            metricRegistry.histogram(prefixed("store.uploadPart.time"), () -> uploadPartTime);
            metricRegistry.histogram(prefixed("store.uploadPart.size"), () -> uploadPartSize);
            metricRegistry.histogram(prefixed("store.completeUpload.time"), () -> completeUploadTime);
            metricRegistry.meter(prefixed("store.abort"), () -> abortMeter);
            metricRegistry.meter(prefixed("store.abort.error"), () -> abortErrorMeter);
        });
    }

    void recordCreateUpload(Duration d) {
        // Durations are stored in whole milliseconds, so sub-millisecond calls record 0.
        createUploadTime.update(d.toMillis());
    }

    void recordUploadPart(Duration d, long size) {
        uploadPartTime.update(d.toMillis());
        // The size histogram records the value exactly as the caller passes it.
        uploadPartSize.update(size);
    }

    void recordCompleteUpload(Duration d) {
        completeUploadTime.update(d.toMillis());
    }

    void markAbort() {
        abortMeter.mark();
    }

    void markAbortError() {
        abortErrorMeter.mark();
    }

    private static String prefixed(String s) {
        return METRIC_PREFIX + s;
    }
}
