/*
 * Turns AWS SDK metric collections into Dropwizard metrics under the objectstorage.s3.client
 * prefix. For each collection it receives, publish finds the operation name and looks up or
 * creates that operation's meters and histograms in a concurrent map. It then records successes,
 * failures, call duration and retry count. Connection-pool figures from each attempt's HTTP client
 * metrics go into shared atomic counters and a histogram, which register exposes as gauges.
 * register pre-creates metrics for a fixed list of operations; any other operation gets its
 * metrics on first publish.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import ratpack.exec.Operation;

import software.amazon.awssdk.core.metrics.CoreMetric;
import software.amazon.awssdk.http.HttpMetric;
import software.amazon.awssdk.metrics.MetricCategory;
import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;

@Singleton
public class S3MetricsPublisher implements MetricContributor, MetricPublisher {

    private static final String metricPrefix = "objectstorage.s3.client.";
    private final MetricRegistry metricRegistry;
    private final Clock clock;
    /**
     * Keyed by SDK operation name. It is filled by register and lazily by publish, and written
     * from whichever threads call publish, hence the concurrent map.
     */
    private final Map<String, OperationMetrics> metricsByOperation;
    /**
     * One shared set for all operations: each published attempt overwrites the gauge values with
     * its latest figures.
     */
    private final ConcurrencyMetrics concurrencyMetrics;

    @Inject
    public S3MetricsPublisher(MetricRegistry metricRegistry, Clock clock) {
        this.metricRegistry = metricRegistry;
        this.clock = clock;
        this.metricsByOperation = new ConcurrentHashMap<>();
        this.concurrencyMetrics = new ConcurrencyMetrics();
    }

    /**
     * The registry parameter shadows the field. The listed operations and the gauges go to this
     * registry, while operations first seen in publish use the injected one.
     */
    @Override
    public Operation register(MetricRegistry metricRegistry) {
        return Operation.of(() -> {
            registerOperation(metricRegistry, "ListObjectsV2");
            registerOperation(metricRegistry, "CreateMultipartUpload");
            registerOperation(metricRegistry, "UploadPart");
            registerOperation(metricRegistry, "CompleteMultipartUpload");
            registerOperation(metricRegistry, "AbortMultipartUpload");
            registerOperation(metricRegistry, "GetObject");
            registerOperation(metricRegistry, "DeleteObject");
            registerOperation(metricRegistry, "DeleteObjects");
            // Each gauge reads its AtomicInteger on every poll, so it shows the last value
            // published; before any publish it reads 0.
            metricRegistry.gauge(metricPrefix + "http.concurrency.max", () -> concurrencyMetrics.maxConcurrency::get);
            metricRegistry.gauge(metricPrefix + "http.concurrency.available", () -> concurrencyMetrics.availableConcurrency::get);
            metricRegistry.gauge(metricPrefix + "http.concurrency.leased", () -> concurrencyMetrics.leasedConcurrency::get);
            metricRegistry.gauge(metricPrefix + "http.concurrency.acquire.pending", () -> concurrencyMetrics.pendingAcquires::get);
            metricRegistry.register(metricPrefix + "http.concurrency.acquire.duration", concurrencyMetrics.acquireDuration);
        });
    }

    @Override
    public void publish(MetricCollection metrics) {
        // Collections without an operation name are skipped entirely, including their concurrency
        // figures.
        List<String> operations = metrics.metricValues(CoreMetric.OPERATION_NAME);
        if (operations.isEmpty()) {
            return;
        }
        // Repeats of one name are accepted. Only collections with two different names are logged
        // and dropped.
        if (operations.size() > 1 && operations.stream().distinct().count() > 1) {
            S3Logging.LOG.warn("More than one {} metric in S3 metric collection: {}, ignoring", CoreMetric.OPERATION_NAME.name(), operations);
            return;
        }
        String operationName = operations.get(0);
        // computeIfAbsent creates an operation's metrics once, even when calls for a new operation
        // race.
        OperationMetrics operationMetrics = metricsByOperation.computeIfAbsent(operationName, s -> createOperationMetrics(metricRegistry, s));
        // Each API_CALL_SUCCESSFUL value marks either the success or the failure meter. Durations
        // are recorded in milliseconds.
        metrics.metricValues(CoreMetric.API_CALL_SUCCESSFUL)
            .forEach(successful -> (successful ? operationMetrics.successes : operationMetrics.failures).mark());
        metrics.metricValues(CoreMetric.API_CALL_DURATION)
            .forEach(duration -> operationMetrics.apiCallDuration.update(duration.toMillis()));
        metrics.metricValues(CoreMetric.RETRY_COUNT)
            .forEach(operationMetrics.retryCount::update);

        publishConcurrency(metrics);
    }

    /**
     * Only the first value of each metric within an attempt is used. With several attempts, the
     * last attempt visited sets the gauges, while every attempt adds an acquire duration.
     */
    private void publishConcurrency(MetricCollection metrics) {
        forEachHttpClientMetric(metrics, apiCallAttemptHttpClientMetrics -> {
            apiCallAttemptHttpClientMetrics.metricValues(HttpMetric.MAX_CONCURRENCY).stream()
                .findFirst()
                .ifPresent(concurrencyMetrics.maxConcurrency::set);
            apiCallAttemptHttpClientMetrics.metricValues(HttpMetric.AVAILABLE_CONCURRENCY).stream()
                .findFirst()
                .ifPresent(concurrencyMetrics.availableConcurrency::set);
            apiCallAttemptHttpClientMetrics.metricValues(HttpMetric.LEASED_CONCURRENCY).stream()
                .findFirst()
                .ifPresent(concurrencyMetrics.leasedConcurrency::set);
            apiCallAttemptHttpClientMetrics.metricValues(HttpMetric.PENDING_CONCURRENCY_ACQUIRES).stream()
                .findFirst()
                .ifPresent(concurrencyMetrics.pendingAcquires::set);
            apiCallAttemptHttpClientMetrics.metricValues(HttpMetric.CONCURRENCY_ACQUIRE_DURATION).stream()
                .findFirst()
                .ifPresent(duration -> concurrencyMetrics.acquireDuration.update(duration.toMillis()));
        });
    }

    /**
     * Walks ApiCallAttempt children and then their HTTP client children, so figures come from
     * every attempt, retries included.
     */
    private static void forEachHttpClientMetric(MetricCollection metrics, Consumer<MetricCollection> consumer) {
        metrics
            .childrenWithName("ApiCallAttempt")
            .flatMap(apiCallAttemptMetrics -> apiCallAttemptMetrics.childrenWithName(MetricCategory.HTTP_CLIENT.getValue()))
            .forEach(consumer);
    }

    /**
     * Nothing to release here: close does nothing.
     */
    @Override
    public void close() {
    }

    /**
     * Skips operations already present, so a repeated register call does not create them twice.
     */
    private void registerOperation(MetricRegistry metricRegistry, String operationName) {
        metricsByOperation.computeIfAbsent(operationName, s -> createOperationMetrics(metricRegistry, operationName));
    }

    /**
     * Names are prefix plus operation plus suffix, for example
     * objectstorage.s3.client.GetObject.success. The meters use the injected clock.
     */
    private OperationMetrics createOperationMetrics(MetricRegistry metricRegistry, String operationName) {
        return new OperationMetrics(
            MetricFactory.meter(metricRegistry, metricPrefix + operationName + ".success", clock),
            MetricFactory.meter(metricRegistry, metricPrefix + operationName + ".failure", clock),
            MetricFactory.histogram(metricRegistry, metricPrefix + operationName + ".retryCount"),
            MetricFactory.histogram(metricRegistry, metricPrefix + operationName + ".apiCallDuration")
        );
    }

    private static class OperationMetrics {
        final Meter successes;
        final Meter failures;
        final Histogram retryCount;
        final Histogram apiCallDuration;

        private OperationMetrics(Meter success, Meter failure, Histogram retryCount, Histogram apiCallDuration) {
            this.successes = success;
            this.failures = failure;
            this.retryCount = retryCount;
            this.apiCallDuration = apiCallDuration;
        }
    }

    /**
     * acquireDuration is created outside any registry and added to it by name in register.
     */
    private static class ConcurrencyMetrics {
        final AtomicInteger maxConcurrency = new AtomicInteger();
        final AtomicInteger availableConcurrency = new AtomicInteger();
        final AtomicInteger leasedConcurrency = new AtomicInteger();
        final AtomicInteger pendingAcquires = new AtomicInteger();
        final Histogram acquireDuration = MetricFactory.histogram();
    }
}
