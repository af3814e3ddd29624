/*
 * Builds the Azure clients for a configured store. One async service client is built from the
 * connection string, and both the container client for the configured container and the batch
 * client are derived from it; the two are then wrapped in an AzureContainerClient.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.batch.BlobBatchClientBuilder;

final class AzureContainerFactory {

    private AzureContainerFactory() {
    }

    /**
     * Clients of the configured account (its connection string) for the configured container.
     */
    static AzureContainerOperations createClient(AzureBlobStorageConfig config) {
        BlobServiceAsyncClient service = new BlobServiceClientBuilder()
            .connectionString(config.connectionString())
            .buildAsyncClient();
        return new AzureContainerClient(
            service.getBlobContainerAsyncClient(config.containerName()),
            new BlobBatchClientBuilder(service).buildAsyncClient());
    }
}
