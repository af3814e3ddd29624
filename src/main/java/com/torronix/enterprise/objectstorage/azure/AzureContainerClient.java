/*
 * Adapts the Azure SDK's asynchronous container and batch clients to AzureContainerOperations,
 * returning the SDK's Reactor types without subscribing to them. Per-blob methods resolve a
 * BlobAsyncClient for the key on each call. Listing, container creation and batch deletion go
 * straight to the container or batch client.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.azure.core.http.rest.PagedFlux;
import com.azure.core.http.rest.Response;
import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobContainerAsyncClient;
import com.azure.storage.blob.batch.BlobBatchAsyncClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.models.DeleteSnapshotsOptionType;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;

import java.nio.ByteBuffer;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

final class AzureContainerClient implements AzureContainerOperations {

    private final BlobContainerAsyncClient containerClient;
    private final BlobBatchAsyncClient batchClient;

    AzureContainerClient(BlobContainerAsyncClient containerClient, BlobBatchAsyncClient batchClient) {
        this.containerClient = containerClient;
        this.batchClient = batchClient;
    }

    @Override
    public String accountUrl() {
        return containerClient.getAccountUrl();
    }

    @Override
    public String containerName() {
        return containerClient.getBlobContainerName();
    }

    /**
     * The final true is the SDK's overwrite flag, so an upload replaces any existing blob under
     * the same key instead of failing.
     */
    @Override
    public Mono<BlockBlobItem> upload(String key, Flux<ByteBuffer> dataStream, ParallelTransferOptions transferOptions) {
        return blobClient(key).upload(dataStream, transferOptions, true);
    }

    @Override
    public Mono<BinaryData> download(String key) {
        return blobClient(key).downloadContent();
    }

    @Override
    public Flux<ByteBuffer> downloadStream(String key) {
        return blobClient(key).downloadStream();
    }

    @Override
    public Mono<Boolean> exists(String key) {
        return blobClient(key).exists();
    }

    /**
     * deleteIfExists reports a missing blob as status 404 instead of an error. So 202 and 404 both
     * emit true, while a 200, for example, becomes an IllegalStateException.
     */
    @Override
    public Mono<Boolean> delete(String key) {
        return blobClient(key)
            .deleteIfExistsWithResponse(null, null)
            /*
             * Both a deletion (202) and a missing blob (404) count as success.
             */
            .handle((r, sink) -> {
                final int code = r.getStatusCode();
                if (code != 202 && code != 404) {
                    sink.error(new IllegalStateException("Unexpected repsonse code from delete blob request: " + code));
                } else {
                    sink.next(true);
                }
            });
    }

    /**
     * Sends the URLs as one batch request and emits a Response per sub-request, which
     * AzureBlobStore matches back to keys by URL.
     */
    @Override
    public PagedFlux<Response<Void>> deleteBlobs(List<String> blobUrls, DeleteSnapshotsOptionType deleteSnapshotsOptionType) {
        return batchClient.deleteBlobs(blobUrls, deleteSnapshotsOptionType);
    }

    @Override
    public PagedFlux<BlobItem> listBlobs(ListBlobsOptions options) {
        return containerClient.listBlobs(options);
    }

    private BlobAsyncClient blobClient(String key) {
        return containerClient.getBlobAsyncClient(key);
    }

    /**
     * Emits true if this call created the container and false if it already existed.
     */
    @Override
    public Mono<Boolean> createContainer() {
        return containerClient.createIfNotExists();
    }

    @Override
    public Mono<BlobProperties> properties(String key) {
        return blobClient(key).getProperties();
    }
}
