package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.value.BuildableConfig;

import org.immutables.value.Value;

/**
 * Thresholds of the S3 error-counter health checks, counted over 15 minutes in counterChunks chunks.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3HealthCheckConfig.class)
public interface S3HealthCheckConfig extends BuildableConfig<S3HealthCheckConfig, ImmutableS3HealthCheckConfig, ImmutableS3HealthCheckConfig.Builder> {

    default Number errorThresholdPercentage() {
        return 10;
    }

    default int counterChunks() {
        return 15;
    }
}
