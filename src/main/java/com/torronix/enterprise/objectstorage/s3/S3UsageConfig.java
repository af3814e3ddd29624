package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.value.BuildableConfig;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * How the store uses S3: concurrency and part size below the implementation's limits, read-ahead of upload parts,
 * and whether upload URLs may be signed.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3UsageConfig.class)
public interface S3UsageConfig extends BuildableConfig<S3UsageConfig, ImmutableS3UsageConfig, ImmutableS3UsageConfig.Builder> {

    Optional<Integer> maxCount();

    Optional<StorageSize> maxSize();

    /**
     * How many upload parts may be read ahead of the part being uploaded.
     */
    default int bufferLimit() {
        return 1;
    }

    default boolean isUploadDisabled() {
        return false;
    }
}
