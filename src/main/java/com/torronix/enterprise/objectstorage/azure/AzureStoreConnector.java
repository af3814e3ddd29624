/*
 * Checks that an Azure container is reachable by listing at most one blob, both when a store
 * configuration is created and from AzureBlobStore's health check. A failure is rethrown as a
 * RuntimeException whose message comes from the deepest recognised Azure error in the cause chain,
 * or else a generic message naming the container.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.azure.core.exception.AzureException;
import com.azure.core.exception.ClientAuthenticationException;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.google.inject.Singleton;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;

import java.util.Optional;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

@Singleton
public class AzureStoreConnector implements ObjectStoreOperationFactory {

    @Override
    public Operation create(ObjectStoreTypeProvider objectStoreConfig) {
        // The config is cast to AzureBlobStorageConfig, so any other config type fails with
        // ClassCastException.
        return verifyContainer(AzureContainerFactory.createClient((AzureBlobStorageConfig) objectStoreConfig));
    }

    static Operation verifyContainer(AzureContainerOperations client) {
        // Flatten defers the listing until the operation runs, so building the Operation makes no
        // request.
        return Promise.flatten(() ->
                /*
                 Lists at most one blob, which fails if the container cannot be accessed.
                */
                Promise.toPromise(
                    client.listBlobs(new ListBlobsOptions().setMaxResultsPerPage(1))
                        .take(1)
                        .count()
                        .toFuture()))
            .operation()
            .mapError(e -> {
                //noinspection ThrowableResultOfMethodCallIgnored
                throw describeError(e)
                    .map(s -> new RuntimeException(s, e))
                    .orElseGet(() -> new RuntimeException("Unexpected error accessing Azure container: " + client.containerName(), e));
            });
    }

    /**
     * Walks the whole cause chain and keeps the last match, so the deepest recognised error wins.
     * For example, a RuntimeException wrapping a BlobStorageException yields that error code and
     * message. An AzureException with a null message adds nothing.
     */
    private static Optional<String> describeError(Throwable error) {
        String result = null;
        while (error != null) {
            switch (error) {
                case ClientAuthenticationException ignored -> result = "Failed to authenticate client - " + error.getMessage();
                case BlobStorageException e -> result = "Error code: " + e.getErrorCode() + " - " + error.getMessage();
                case AzureException e when e.getMessage() != null -> result = e.getMessage();
                default -> {
                }
            }
            error = error.getCause();
        }
        return Optional.ofNullable(result);
    }
}
