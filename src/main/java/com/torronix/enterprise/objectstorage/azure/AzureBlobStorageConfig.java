package com.torronix.enterprise.objectstorage.azure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;
import com.torronix.enterprise.value.ValueStyle;

import org.immutables.value.Value;

/**
 * The "azureBlobStore" config section: the storage account (its connection string) and the one container the store
 * uses. Without the section the Azure store is not configured.
 */
@Value.Immutable
@ValueStyle
@JsonDeserialize(as = ImmutableAzureBlobStorageConfig.class)
@ConfigPath(path = "/azureBlobStore")
public interface AzureBlobStorageConfig extends ObjectStoreTypeProvider {

    /**
     * E.g. {@code DefaultEndpointsProtocol=http;AccountName=..;AccountKey=..;BlobEndpoint=http://127.0.0.1:10000/..;}
     */
    String connectionString();

    String containerName();

    /**
     * Block size of uploads larger than a single upload.
     */
    @Value.Default
    default long blockSize() {
        return 4L * 1024 * 1024;
    }

    /**
     * Blocks uploaded at once.
     */
    @Value.Default
    default int maxConcurrency() {
        return 8;
    }

    /**
     * Size of the buffers a streamed read emits.
     */
    @Value.Default
    default int streamBufferSize() {
        return 64 * 1024;
    }

    @Value.Default
    default int maxResultsPerPage() {
        return 1000;
    }

    /**
     * A pre-signable store refuses writes and deletes.
     */
    @Value.Default
    default boolean isPreSignable() {
        return false;
    }

    /**
     * Create the container on server start when it does not exist.
     */
    @Value.Default
    default boolean isCreateContainer() {
        return false;
    }

    @Override
    default ObjectStoreType getType() {
        return AzureBlobStore.NAME;
    }
}
