package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.value.BuildableConfig;

import java.time.Duration;
import java.util.Optional;

import org.immutables.value.Value;

import software.amazon.awssdk.http.Protocol;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;

/**
 * Settings of the S3 client and its HTTP connections.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3ClientConfig.class)
public interface S3ClientConfig extends BuildableConfig<S3ClientConfig, ImmutableS3ClientConfig, ImmutableS3ClientConfig.Builder> {

    default boolean useCrtClient() {
        return false;
    }

    /**
     * Zero keeps connections open for as long as they are usable.
     */
    default Duration connectionTimeToLive() {
        return Duration.ZERO;
    }

    default Duration connectionAcquisitionTimeout() {
        return Duration.ofSeconds(10);
    }

    default int maxConcurrency() {
        return 50;
    }

    default boolean tcpKeepAlive() {
        return false;
    }

    default Protocol protocol() {
        return Protocol.HTTP1_1;
    }

    default boolean dualstackEnabled() {
        return false;
    }

    default boolean requestChecksumWhenSupported() {
        return false;
    }

    default boolean useDefaultRetryStrategy() {
        return false;
    }

    /**
     * Zero sets no limit.
     */
    default Duration apiCallAttemptTimeout() {
        return Duration.ZERO;
    }

    /**
     * The checksum sent with uploads and asked for with downloads; none when empty.
     */
    Optional<ChecksumAlgorithm> getChecksumAlgorithm();
}
