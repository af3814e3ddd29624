package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;

/**
 * What the S3 host supports: multi-object delete, the page size of listings and the multipart part size.
 */
@JsonDeserialize(as = ImmutableS3ImplementationConfig.class)
public interface S3ImplementationConfig extends BuildableConfig<S3ImplementationConfig, ImmutableS3ImplementationConfig, ImmutableS3ImplementationConfig.Builder> {

    default boolean deleteObjectsSupported() {
        return true;
    }

    @JsonProperty("listObjectsMaxKeys")
    default int batchSize() {
        return 1000;
    }

    @JsonProperty("minimumMultipartPartSize")
    default StorageSize maxObjectSize() {
        return StorageSize.ofMebibytes(5);
    }

    /**
     * Whether URLs name the bucket in the path rather than in the host name.
     */
    default boolean pathStyle() {
        return false;
    }

    interface S3ImplementationConfigBuilder extends ConfigBuilder<S3ImplementationConfig, ImmutableS3ImplementationConfig.Builder> {
    }
}
