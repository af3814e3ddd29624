/*
 * Builds one SDK client and credentials provider from the connection config and runs caller work
 * against that client inside counted leases. A lease is acquired when a promise is initiated or a
 * publisher's gate opens, and it is released when the promise closes or the stream ends. onStop
 * sets the shared stopped flag, so new leases fail, then polls the count before closing the
 * client.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import com.torronix.enterprise.common.id.Ids;
import com.torronix.ratpack.exec.lifecycle.StopAware;
import com.torronix.ratpack.retry.RetryService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.service.StopEvent;
import ratpack.stream.Streams;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * S3 client that hands out leases on the underlying client and counts them.
 * When stopping, new leases are rejected and remaining leases are given up to 10 seconds
 * to finish before the underlying client is closed.
 */
final class DefaultS3Client implements S3ClientProvider, StopAware {

    private final S3Config config;
    private final S3AsyncClient client;
    private final AwsCredentialsProvider credentialsProvider;
    private final RetryService retryService;
    private final boolean embedded;

    // Number of active leases on the client
    private final AtomicInteger leaseCount = new AtomicInteger();
    /**
     * Set only in onStop, and checked each time a lease is about to be acquired.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    interface Factory {

        DefaultS3Client create(S3Config config, boolean embeddedMode);
    }

    @Inject
    DefaultS3Client(
        @Assisted S3Config config,
        @Assisted boolean embeddedMode,
        S3MetricsPublisher metricsPublisher,
        RetryService retryService,
        S3ClientFactory s3ClientFactory,
        MetricRegistry metricRegistry
    ) {
        this.retryService = retryService;
        // Construction fails if the config has no connection.
        S3ClientFactory.ProviderAndClient providerAndClient = s3ClientFactory.createClients(config.connection().orElseThrow(), config.getClientConfig(), true, metricsPublisher);
        this.credentialsProvider = providerAndClient.credentialsProvider;
        this.client = providerAndClient.client;
        this.embedded = embeddedMode;
        // The gauge reads the live counter on each poll instead of taking a snapshot.
        metricRegistry.gauge("objectstorage.s3.leaseCount", () -> leaseCount::get);
        this.config = config;
    }

    @Override
    public S3Config config() {
        return config;
    }

    @Override
    public <T> Promise<T> promiseWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Promise<T>> work) {
        Lease lease = new Lease();
        // The second argument given to work is this lease's id. Throwing inside onYield fails the
        // promise, and close releases the lease after both success and failure.
        return Promise.<T>flatten(() -> work.apply(this.client, lease.leaseId))
            .onYield(() -> { // Optimistic lease add & start -> if stopped, throw
                if (stopped.get()) {
                    throw new IllegalStateException("S3Client is stopped");
                } else {
                    lease.acquire();
                }
            }).close(lease::release);
    }

    @Override
    public <T> Publisher<T> publisherWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Publisher<T>> work) {
        Lease lease = new Lease();
        // work is applied as soon as the publisher is built, but the gate holds back upstream
        // demand until the lease is acquired and start runs.
        return Streams.<T>transformable(work.apply(this.client, lease.leaseId))
            .gate((start) -> {
                if (stopped.get()) {
                    throw new IllegalStateException("S3Client is stopped");
                } else {
                    lease.acquire();
                    start.run();
                }
            })
            .wiretap(event -> {
                // Any terminal signal gives the lease back, whether it is completion, cancellation
                // or error.
                if (event.isComplete() || event.isCancel() || event.isError()) {
                    lease.release();
                }
            });
    }

    @Override
    public AwsCredentialsProvider credentialsProvider() {
        return credentialsProvider;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onStop(StopEvent event) {
        // Set before polling so that no new lease can start while the count drains.
        stopped.set(true);
        // Checks every 10 ms whether the count has reached zero, closes the client on a blocking
        // thread, and calls then() so that the lazy promise actually runs.
        Promise.sync(() -> leaseCount.get() == 0)
            .apply(retryService.retryWhile(Duration.ofSeconds(10), Duration.ofMillis(10), done -> !done))
            .blockingOp((x) -> client.close())
            .then(x -> {
            });
    }

    @Override
    public boolean isPresignedDisabled() {
        // Presigning is turned off exactly when the client was created in embedded mode.
        return embedded;
    }

    private final class Lease {

        private final String leaseId = Ids.newId();
        /**
         * Recorded only when trace logging is on, because only the trace message in release reads
         * it.
         */
        private long startNanos;
        private boolean acquired;

        void acquire() {
            acquired = true;
            int leases = leaseCount.incrementAndGet();
            if (S3Logging.LOG.isTraceEnabled()) {
                startNanos = System.nanoTime();
                S3Logging.LOG.trace("S3Client lease {} start (current leases: {})", leaseId, leases);
            }
        }

        void release() {
            // A call refused after stop never acquired its lease, so it has none to give back.
            if (!acquired) {
                return;
            }
            int leases = leaseCount.decrementAndGet();
            if (S3Logging.LOG.isTraceEnabled()) {
                Duration responseTime = Duration.ofNanos(System.nanoTime() - startNanos).truncatedTo(ChronoUnit.MILLIS);
                S3Logging.LOG.trace("S3Client lease {} end after {}, (current leases: {})", leaseId, responseTime, leases);
            }
        }
    }
}
