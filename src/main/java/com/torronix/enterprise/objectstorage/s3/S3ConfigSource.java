/*
 * Source for the S3 configuration. It reports the S3 object store type and falls back to a default
 * instance for each nested config section. maxConcurrency and partSize cap the optional usage
 * limits by the implementation limits, and both are marked @ExposedService.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.java.util.StorageSizes;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;
import com.torronix.enterprise.objectstorage.PresignedUrlConfig;
import com.torronix.guice.service.ExposedService;

import org.immutables.value.Value;

interface S3ConfigSource extends ObjectStoreTypeProvider {

    /**
     * NonAttribute keeps this fixed type out of the generated value's attributes.
     */
    @Value.NonAttribute
    @Override
    default ObjectStoreType getType() {
        return ObjectStoreAdapter.TYPE;
    }

    /**
     * Each section defaults to BuildableConfig's default instance of its class when not
     * overridden.
     */
    default S3ClientConfig getClientConfig() {
        return BuildableConfig.defaultInstance(S3ClientConfig.class);
    }

    default S3ImplementationConfig getImplementationConfig() {
        return BuildableConfig.defaultInstance(S3ImplementationConfig.class);
    }

    default S3UsageConfig getUsageConfig() {
        return BuildableConfig.defaultInstance(S3UsageConfig.class);
    }

    default S3HealthCheckConfig getHealthCheckConfig() {
        return BuildableConfig.defaultInstance(S3HealthCheckConfig.class);
    }

    default PresignedUrlConfig getPresignedUrlConfig() {
        return BuildableConfig.defaultInstance(PresignedUrlConfig.class);
    }


    /**
     * Caps the usage maxCount at the implementation batchSize. For example, maxCount 50 with
     * batchSize 20 gives 20, and an absent maxCount gives batchSize.
     */
    @ExposedService
    default int maxConcurrency() {
        return getUsageConfig()
            .maxCount()
            .map(integer -> Math.min(integer, getImplementationConfig().batchSize()))
            .orElseGet(() -> getImplementationConfig().batchSize());
    }

    /**
     * Same rule for sizes: the smaller of usage maxSize and implementation maxObjectSize, or
     * maxObjectSize when maxSize is absent.
     */
    @ExposedService
    default StorageSize partSize() {
        return getUsageConfig()
            .maxSize()
            .map(size -> StorageSizes.min(size, getImplementationConfig().maxObjectSize()))
            .orElseGet(() -> getImplementationConfig().maxObjectSize());
    }
}
