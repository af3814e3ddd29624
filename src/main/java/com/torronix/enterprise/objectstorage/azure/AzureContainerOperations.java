/*
 * Declares the calls made on the one configured blob container, as Reactor Mono, Flux and
 * PagedFlux values that do no work until they are subscribed. AzureContainerFactory supplies the
 * implementation for a configured store.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.azure.core.http.rest.PagedFlux;
import com.azure.core.http.rest.Response;
import com.azure.core.util.BinaryData;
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

/**
 * The calls the Azure store makes on its one blob container.
 */
interface AzureContainerOperations {

    String accountUrl();

    String containerName();

    Mono<BlockBlobItem> upload(String key, Flux<ByteBuffer> dataStream, ParallelTransferOptions transferOptions);

    Mono<BinaryData> download(String key);

    Flux<ByteBuffer> downloadStream(String key);

    Mono<Boolean> exists(String key);

    Mono<Boolean> delete(String key);

    /**
     * Takes full blob URLs rather than keys and deletes the blobs as a batch; each item of the
     * paged result is the response for one blob.
     */
    PagedFlux<Response<Void>> deleteBlobs(List<String> blobUrls, DeleteSnapshotsOptionType deleteSnapshotsOptionType);

    PagedFlux<BlobItem> listBlobs(ListBlobsOptions options);

    Mono<Boolean> createContainer();

    Mono<BlobProperties> properties(String key);
}
