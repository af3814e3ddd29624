/*
 * Builds the S3 async client and its credentials provider from connection and client settings.
 * createClients creates the credentials provider first and passes that same instance to whichever
 * builder it picks. The CRT builder is used when the client config asks for it. Otherwise it uses
 * the Netty builder, which runs on the Ratpack exec controller's event loop group with the
 * injected buffer allocator. Both paths fall back to us-east-1 when no region is set, and both
 * apply an endpoint override when a normalized endpoint is present. Only the Netty path applies
 * timeouts, retry strategy, checksum mode and the metric publisher.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.google.inject.Inject;

import com.torronix.enterprise.java.time.Durations;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.ReflectiveChannelFactory;
import io.netty.handler.ssl.OpenSsl;

import java.net.URI;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.util.internal.TransportDetector;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.retry.AwsRetryStrategy;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.SdkEventLoopGroup;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;

public final class S3ClientFactory {

    private static final Logger log = LoggerFactory.getLogger(S3ClientFactory.class);

    /**
     * Region used by both builders when the connection config gives no region.
     */
    public static final String defaultRegion = "us-east-1";

    private final ExecController execController;
    private final ByteBufAllocator byteBufAllocator;

    @Inject
    S3ClientFactory(ExecController execController, ByteBufAllocator byteBufAllocator) {
        this.execController = execController;
        this.byteBufAllocator = byteBufAllocator;
    }

    /**
     * Pairs the credentials provider with the client built on it, so callers hold the same
     * provider the client signs requests with.
     */
    static final class ProviderAndClient {
        final AwsCredentialsProvider credentialsProvider;
        final S3AsyncClient client;

        ProviderAndClient(AwsCredentialsProvider credentialsProvider, S3AsyncClient client) {
            this.credentialsProvider = credentialsProvider;
            this.client = client;
        }
    }

    /**
     * The provider is created once and handed to the chosen builder, so the returned pair always
     * share it. metrics may be null, and it is dropped on the CRT path, which takes no publisher.
     */
    ProviderAndClient createClients(
        S3ConnectionConfig connectionConfig,
        S3ClientConfig clientConfig,
        boolean allowAsyncCredentialsUpdate,
        @Nullable MetricPublisher metrics
    ) {
        AwsCredentialsProvider provider = S3CredentialsProviders.create(connectionConfig.credentials(), allowAsyncCredentialsUpdate);
        return new ProviderAndClient(
            provider,
            clientConfig.useCrtClient()
                ? buildCrtClient(connectionConfig, clientConfig, provider)
                : buildNettyClient(connectionConfig, clientConfig, provider, metrics)
        );
    }

    private S3AsyncClient buildNettyClient(S3ConnectionConfig connectionConfig, S3ClientConfig clientConfig, AwsCredentialsProvider credentialsProvider, @Nullable MetricPublisher metrics) {
        // This check only logs: the build goes ahead either way, and the cause is logged at debug
        // level only.
        if (!OpenSsl.isAvailable()) {
            log.warn("OpenSSL is not available, falling back to JDK SSL provider for S3 connections");
            log.debug("OpenSSL is unavailable reason", OpenSsl.unavailabilityCause());
        }
        // The SDK reuses the exec controller's event loop group instead of starting its own, so S3
        // I/O runs on Ratpack's threads. Channels are made reflectively from the socket channel
        // class that TransportDetector reports.
        var builder = S3AsyncClient.builder()
            .httpClientBuilder(
                NettyNioAsyncHttpClient.builder()
                    .eventLoopGroup(SdkEventLoopGroup.create(
                            execController.getEventLoopGroup(),
                            new ReflectiveChannelFactory<>(TransportDetector.getSocketChannelImpl())
                        )
                    )
                    .putChannelOption(ChannelOption.ALLOCATOR, byteBufAllocator)
                    .connectionTimeToLive(clientConfig.connectionTimeToLive())
                    .connectionAcquisitionTimeout(clientConfig.connectionAcquisitionTimeout())
                    .maxConcurrency(clientConfig.maxConcurrency())
                    .tcpKeepAlive(clientConfig.tcpKeepAlive())
                    .protocol(clientConfig.protocol())
            )
            .credentialsProvider(credentialsProvider)
            .region(Region.of(connectionConfig.region().orElse(defaultRegion)))
            .dualstackEnabled(clientConfig.dualstackEnabled())
            .requestChecksumCalculation(resolveChecksumCalculation(clientConfig));
        // The per-attempt timeout is converted through Durations.toDuration. A retry strategy is
        // set here only when the config asks for the default one. The publisher is added only when
        // it is non-null.
        builder
            .overrideConfiguration(overrides -> {
                overrides.apiCallAttemptTimeout(Durations.toDuration(clientConfig.apiCallAttemptTimeout()));
                if (clientConfig.useDefaultRetryStrategy()) {
                    overrides.retryStrategy(AwsRetryStrategy.defaultRetryStrategy());
                }
                if (metrics != null) {
                    overrides.addMetricPublisher(metrics);
                }
            });
        // A custom endpoint also forces path-style addressing (bucket in the path rather than the
        // host name); the CRT path sets the endpoint without this.
        connectionConfig
            .normalizedEndpoint()
            .ifPresent(s -> builder.endpointOverride(URI.create(s)).forcePathStyle(true));
        return builder.build();
    }

    /**
     * true gives WHEN_SUPPORTED, so checksums are computed for every operation that supports them;
     * false gives WHEN_REQUIRED, so they are computed only where the operation demands one.
     */
    private static RequestChecksumCalculation resolveChecksumCalculation(S3ClientConfig clientConfig) {
        if (clientConfig.requestChecksumWhenSupported()) {
            return RequestChecksumCalculation.WHEN_SUPPORTED;
        }
        return RequestChecksumCalculation.WHEN_REQUIRED;
    }


    /**
     * Takes only credentials, region, max concurrency and endpoint from the config; timeouts,
     * retries, checksum mode, dualstack, allocator and metrics are not applied here.
     */
    private static S3AsyncClient buildCrtClient(S3ConnectionConfig connectionConfig, S3ClientConfig clientConfig, AwsCredentialsProvider credentialsProvider) {
        log.warn("Using CRT S3 client - no metrics will be captured");
        var builder = S3AsyncClient.crtBuilder()
            .credentialsProvider(credentialsProvider)
            .region(Region.of(connectionConfig.region().orElse(defaultRegion)))
            .maxConcurrency(clientConfig.maxConcurrency());
        connectionConfig
            .normalizedEndpoint()
            .ifPresent(s -> builder.endpointOverride(URI.create(s)));
        return builder.build();
    }
}
