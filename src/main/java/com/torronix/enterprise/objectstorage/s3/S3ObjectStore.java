/*
 * Checks that an S3 connection configuration works before it is used. create casts the generic
 * config to S3Config and calls verifyConnection. That method builds a credentials provider and an
 * async client, resolves credentials on a blocking thread, and only then lists at most one object
 * in the configured bucket. Failures at either stage are rethrown as RuntimeExceptions with
 * readable messages drawn from the SDK error or its causes, and the client is closed on both
 * paths.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.torronix.enterprise.java.util.ExceptionUtils2;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;

import java.net.UnknownHostException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.utils.IoUtils;

@Singleton
public class S3ObjectStore implements ObjectStoreOperationFactory {
    /**
     * Matches the SDK message for a credentials chain of exactly a web identity token provider
     * followed by an instance profile provider, capturing each provider's failure text in groups 1
     * and 2; the leading .* lets any prefix come before it.
     */
    private static final Pattern CREDENTIALS_ERROR_PATTERN = Pattern.compile(".*"
        + Pattern.quote("AwsCredentialsProviderChain(credentialsProviders=[WebIdentityTokenCredentialsProvider(), InstanceProfileCredentialsProvider()]) : [")
        + Pattern.quote("WebIdentityTokenCredentialsProvider(): ") + "(.*)"
        + Pattern.quote(", InstanceProfileCredentialsProvider(): ") + "(.*)"
        + Pattern.quote("]"));
    private final S3ClientFactory clientFactory;

    @Inject
    S3ObjectStore(S3ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public Operation create(ObjectStoreTypeProvider objectStoreConfig) {
        // Any other config type fails here with a ClassCastException.
        S3Config config = (S3Config) objectStoreConfig;
        return verifyConnection(config.connection(), config.getClientConfig());
    }

    public Operation verifyConnection(Optional<S3ConnectionConfig> connection, S3ClientConfig clientConfig) {
        // An absent connection throws NoSuchElementException before any client is created.
        S3ConnectionConfig config = connection.orElseThrow();
        S3ClientFactory.ProviderAndClient providerAndClient = clientFactory.createClients(config, clientConfig, false, null);
        return resolveCredentialsOp(providerAndClient.credentialsProvider)
            .mapError(e -> {
                // On a credentials failure the provider and the client are closed here, because the
                // bucket check below never runs.
                IoUtils.closeIfCloseableV2(providerAndClient.credentialsProvider, null);
                providerAndClient.client.close();
                throw credentialsErrorMessage(e)
                    .map(RuntimeException::new)
                    .orElseGet(() -> ExceptionUtils2.wrap(e));
            })
            .next(Operation.flatten(() -> checkBucket(providerAndClient.client, config.endpointKey()).promise().close(providerAndClient.client).operation()));
    }

    static Operation resolveCredentialsOp(AwsCredentialsProvider credentialsProvider) {
        // resolveCredentials may block, so it runs on Ratpack's blocking thread pool.
        return Blocking.op(credentialsProvider::resolveCredentials);
    }

    static Operation checkBucket(S3AsyncClient client, String bucket) {
        return Promise
            .flatten(() -> Promise
                .toPromise(client.listObjectsV2(builder -> builder
                    .bucket(bucket)
                    .maxKeys(1))))
            .operation()
            .mapError(e -> {
                // The original error is kept as the cause; when no description is recognised, the
                // message names the bucket.
                throw describeError(e)
                    .map(s -> new RuntimeException(s, e))
                    .orElseGet(() -> new RuntimeException("Unexpected error accessing S3 bucket: " + bucket, e));
            });
    }

    private static Optional<String> credentialsErrorMessage(Throwable error) {
        // Only an SdkClientException whose non-null message matches the whole pattern is
        // rewritten; anything else yields empty and the caller wraps the original error.
        if (error instanceof SdkClientException) {
            if (error.getMessage() != null) {
                Matcher matcher = CREDENTIALS_ERROR_PATTERN.matcher(error.getMessage());
                if (matcher.matches()) {
                    return Optional.of("Unable to load credentials from any environment source:\n"
                            + "\nWeb identity token: " + matcher.group(1)
                            + "\n"
                            + "\nInstance profile: "  + matcher.group(2));
                }
            }
        }

        return Optional.empty();
    }

    private static Optional<String> describeError(Throwable error) {
        String s = null;
        // Walks the full cause chain, and each recognised cause overwrites earlier ones, so the
        // innermost match wins; e.g. an UnknownHostException under an SdkClientException reports
        // the unknown-host text.
        for (; error != null; error = error.getCause()) {
            switch (error) {
                case SdkClientException e when e.getMessage() != null -> s = e.getMessage();
                // Must come before the AwsServiceException case, which would otherwise dominate
                // this subtype.
                case NoSuchBucketException __ -> s = "The specified bucket does not exist";
                case AwsServiceException e -> {
                    AwsErrorDetails details = e.awsErrorDetails();
                    // A missing or blank service error message leaves any earlier description in
                    // place.
                    if (details != null && details.errorMessage() != null && !details.errorMessage().isBlank()) {
                        s = details.errorMessage();
                    }
                }
                case UnknownHostException __ -> s = "Unknown host, check network connectivity and specified region - " + error.getMessage();
                default -> { /* continue */ }
            }
        }

        return Optional.ofNullable(s);
    }
}
