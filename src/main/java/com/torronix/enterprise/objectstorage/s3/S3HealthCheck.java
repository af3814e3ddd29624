/*
 * Tracks S3 client outcomes over rolling 15-minute windows and reports them as two health checks.
 * Callers pass each response or failure to recordResult. It bumps a total request counter and, per
 * outcome, a counter keyed by HTTP status code or by exception class; these keyed counters are
 * created lazily in shared concurrent maps. The HTTP check is unhealthy while any error status has
 * a non-zero count in the window. The connectivity check is unhealthy once exceptions reach the
 * configured percentage of requests.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.github.rollingmetrics.counter.WindowCounter;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.torronix.ratpack.health.provider.HealthCheckProvider;
import com.torronix.ratpack.metrics.support.WindowCounterFactory;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.exec.Result;
import ratpack.health.HealthCheck;

import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

@Singleton
public class S3HealthCheck implements HealthCheckProvider {

    private static final Logger LOG = LoggerFactory.getLogger(S3HealthCheck.class);

    private static final String HTTP_ERRORS = "HttpErrors";
    private static final String CONNECTIVITY_ERRORS = "ConnectivityErrors";

    private final boolean healthCheckEnabled;
    private final S3HealthCheckConfig healthCheckConfig;
    private final String namePrefix;
    private final WindowCounterFactory metricFactory;

    /**
     * Counts every recorded result, successful or failed, and is the denominator of the
     * connectivity threshold.
     */
    private final WindowCounter requestCounter;
    private final ConcurrentHashMap<Integer, WindowCounter> statusCodeCounters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Class<? extends Throwable>, WindowCounter> exceptionCounters = new ConcurrentHashMap<>();

    public S3HealthCheck(boolean healthCheckEnabled, S3HealthCheckConfig healthCheckConfig, String namePrefix, WindowCounterFactory metricFactory) {
        this.healthCheckEnabled = healthCheckEnabled;
        this.healthCheckConfig = healthCheckConfig;
        this.namePrefix = namePrefix;
        this.metricFactory = metricFactory;
        // Must run after healthCheckConfig and metricFactory are assigned, since newWindowCounter
        // reads both.
        this.requestCounter = newWindowCounter();
    }

    @Inject
    S3HealthCheck(S3Config s3Config, WindowCounterFactory metricFactory) {
        // Checks are enabled only when a connection is configured; with the "S3" prefix the check
        // names become "S3HttpErrors" and "S3ConnectivityErrors".
        this(s3Config.connection().isPresent(), s3Config.getHealthCheckConfig(), "S3", metricFactory);
    }

    @Override
    public Collection<HealthCheck> healthChecks() {
        // When disabled, an empty list is returned so no checks exist; otherwise each check
        // computes its result fresh whenever it is run.
        return healthCheckEnabled ? ImmutableList.of(
                HealthCheck.of(namePrefix + HTTP_ERRORS, (__) -> Promise.value(httpErrorsHealth())),
                HealthCheck.of(namePrefix + CONNECTIVITY_ERRORS, (__) -> Promise.value(connectivityHealth())))
                : Collections.emptyList();
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    void recordResult(Result<? extends SdkResponse> result) {
        try {
            if (result.isSuccess()) {
                int statusCode = result.getValue().sdkHttpResponse().statusCode();
                // Only statuses outside 200–399 are counted, so 204 or 304 pass while 404 or 503
                // are recorded.
                if (statusCode < 200 || statusCode >= 400) {
                    increment(statusCodeCounters, statusCode);
                }
            } else {
                recordFailure(result.getThrowable());
            }

            requestCounter.add(1);
        } catch (Throwable e) {
            LOG.warn("Recording client response result for health check failed: {}", e.getMessage());
        }
    }

    private void recordFailure(Throwable throwable) {
        // Only the immediate cause is inspected: an S3Exception there is counted under its status
        // code, and anything else under the class of the outer throwable.
        Throwable cause = throwable.getCause();
        if (cause instanceof S3Exception) {
            increment(statusCodeCounters, ((S3Exception) cause).statusCode());
        } else {
            increment(exceptionCounters, throwable.getClass());
        }
    }

    private HealthCheck.Result httpErrorsHealth() {
        List<Map.Entry<Integer, Long>> counts = sortedCounts(statusCodeCounters, Function.identity());
        if (counts.isEmpty()) {
            return HealthCheck.Result.healthy();
        } else {
            return HealthCheck.Result.unhealthy(formatCounts(counts));
        }
    }

    private HealthCheck.Result connectivityHealth() {
        List<Map.Entry<String, Long>> counts = sortedCounts(exceptionCounters, Class::getName);

        long totalExceptionCount = counts.stream().mapToLong(Map.Entry::getValue).sum();
        // Converts a percentage such as 10 into the fraction 0.10.
        double allowedErrorPercentage = healthCheckConfig.errorThresholdPercentage().intValue() / 100d;

        // Example with a 10% threshold: 5 exceptions against 50 requests gives 5 >= 5.0, so
        // unhealthy, while 4 stays healthy. The > 0 guard keeps a 0% threshold or an empty window
        // healthy when there are no exceptions.
        if (totalExceptionCount >= requestCounter.getSum() * allowedErrorPercentage && totalExceptionCount > 0) {
            return HealthCheck.Result.unhealthy(formatCounts(counts));
        } else {
            return HealthCheck.Result.healthy();
        }
    }

    private WindowCounter newWindowCounter() {
        // Each counter covers a trailing 15-minute window split into the configured chunk count,
        // so old counts drop out as time passes.
        return metricFactory.createWindowCounter(healthCheckConfig.counterChunks(), Duration.ofMinutes(15));
    }

    private <K> void increment(ConcurrentHashMap<K, WindowCounter> map, K key) {
        // compute runs atomically per key, so concurrent first failures for the same key create
        // one counter and lose no increments.
        map.compute(key, (k, counter) -> {
            if (counter == null) {
                WindowCounter newCounter = newWindowCounter();
                newCounter.add(1);
                return newCounter;
            } else {
                counter.add(1);
                return counter;
            }
        });
    }

    private static <K, C extends Comparable<C>> List<Map.Entry<C, Long>> sortedCounts(ConcurrentHashMap<K, WindowCounter> map, Function<K, C> comparatorExtractor) {
        // Keys are turned into a comparable form (exception classes become their names), and
        // entries whose window sum has fallen to zero are dropped so expired errors stop counting;
        // e.g. counters for 503 (sum 1) and 404 (sum 2) yield [404=2, 503=1].
        return map.entrySet().stream()
                .map(entry -> Map.entry(comparatorExtractor.apply(entry.getKey()), entry.getValue().getSum()))
                .filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.comparingByKey())
                .toList();
    }

    private static <K, C extends Comparable<C>> String formatCounts(List<Map.Entry<K, Long>> counts) {
        // Renders entries as "{404=2, 503=1}", or "{}" for an empty list.
        return "{" + counts.stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "))
                + "}";
    }
}
