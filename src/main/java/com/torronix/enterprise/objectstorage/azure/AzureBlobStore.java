/*
 * Implements the ObjectStore contract on an Azure Blob Storage container, delegating blob calls to
 * the AzureContainerOperations returned by the injected AzureClientProvider. Reactor Mono results
 * are turned into Ratpack promises through CompletableFuture, while listings and streaming reads
 * stay as Reactive Streams publishers. writeStream, delete and deleteAll first pass checkWritable,
 * which rejects them when the container is configured as pre-signable. A missing blob surfaces as
 * ObjectNotFoundException from read, readStream and getMetadata. Batch delete results are gathered
 * per key by the nested BatchDeleteSubscriber.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.azure.core.http.HttpRequest;
import com.azure.core.http.rest.Response;
import com.azure.storage.blob.batch.BlobBatchStorageException;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DeleteSnapshotsOptionType;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.torronix.enterprise.objectstorage.HealthCheckStatus;
import com.torronix.enterprise.objectstorage.ObjectMetadata;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.guice.service.ExposedService;
import com.torronix.ratpack.stream.ByteBufStreams;
import com.torronix.ratpack.exec.ExecBridge;
import com.torronix.ratpack.exec.PromiseErrorMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import ratpack.exec.Downstream;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.health.HealthCheck;

import reactor.core.publisher.BaseSubscriber;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@ExposedService
public final class AzureBlobStore implements ObjectStore {

    public static final ObjectStoreType NAME = ObjectStoreType.of("azureBlobStore");

    private final AzureClientProvider client;
    private final ByteBufAllocator byteBufAllocator;
    /**
     * Shared by every upload; it keeps the library defaults when no AzureBlobStorageConfig is
     * bound, and otherwise carries the configured block size and concurrency.
     */
    private final ParallelTransferOptions transferOptions;

    @Inject
    public AzureBlobStore(AzureClientProvider azureClientProvider, Optional<AzureBlobStorageConfig> maybeAzureConfig, ByteBufAllocator byteBufAllocator) {
        this.client = azureClientProvider;
        this.byteBufAllocator = byteBufAllocator;

        this.transferOptions = new ParallelTransferOptions();
        maybeAzureConfig.ifPresent(config -> this.transferOptions
            .setBlockSizeLong(config.blockSize())
            .setMaxConcurrency(config.maxConcurrency())
        );

        // For an unconfigured provider this is skipped, so construction then never touches the
        // container client or its config.
        if (azureClientProvider.isConfigured()) {
            AzureStoreLog.LOG.info("Azure object store connecting to {}, container {}", azureClientProvider.containerClient().accountUrl(), azureClientProvider.config().containerName());
        }
    }

    /**
     * Runs the same one-blob listing probe that AzureStoreConnector uses. Success maps to healthy,
     * and any failure becomes an unhealthy result carrying the described error message and its
     * cause.
     */
    @Override
    public Promise<HealthCheckStatus> checkStatus() {
        return AzureStoreConnector.verifyContainer(client.containerClient())
            .map(HealthCheckStatus::healthy)
            .mapError(e -> HealthCheckStatus.of(HealthCheck.Result.unhealthy(e.getMessage(), e)));
    }

    @Override
    public boolean isConfigured() {
        return client.isConfigured();
    }

    @Override
    public boolean isPreSignable() {
        return client.config().isPreSignable();
    }

    @Override
    public ObjectStoreType getType() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Azure Blob Storage - " + client.config().containerName() + " container";
    }

    /**
     * Bridges the incoming publisher into a Reactor upload, converting each ByteBuf to a
     * ByteBuffer through toByteBuffers. The upload overwrites any blob with the same key, and the
     * operation completes when the upload's future does.
     */
    @Override
    public Operation writeStream(String key, Publisher<ByteBuf> dataStream) {
        checkWritable();
        AzureStoreLog.LOG.debug("Storing {}", key);
        return ExecBridge.fromPublisher(dataStream, (publisher, downstream) ->
            downstream.accept(client.containerClient().upload(key, toByteBuffers(publisher), transferOptions).toFuture())
        ).operation();
    }

    @Override
    public boolean supportsPagination() {
        return true;
    }

    /**
     * Downloads the whole blob into memory and copies it into one unpooled heap buffer. A
     * BLOB_NOT_FOUND error becomes ObjectNotFoundException, and other errors pass through
     * unchanged.
     */
    @Override
    public Promise<ByteBuf> read(String key) {
        AzureStoreLog.LOG.debug("Loading {}", key);
        return callClient(ops -> ops.download(key).map(data -> Unpooled.copiedBuffer(data.toByteBuffer())))
            .apply(mapNotFound(key));
    }

    /**
     * Each downloaded ByteBuffer is copied into an unpooled buffer before the stream is handed to
     * ByteBufStreams.chunked with the configured streamBufferSize and allocator. Only
     * BLOB_NOT_FOUND storage errors are rewritten.
     */
    @Override
    public Publisher<ByteBuf> readStream(String key) {
        AzureStoreLog.LOG.debug("Loading {} as stream", key);
        return ByteBufStreams.chunked(
            client.containerClient().downloadStream(key)
                .map(Unpooled::copiedBuffer)
                .onErrorMap(BlobStorageException.class, e -> isNotFound(e) ? new ObjectNotFoundException(key, e) : e),
            client.config().streamBufferSize(),
            byteBufAllocator);
    }

    /**
     * Resolves to true both when the blob was deleted and when it did not exist.
     */
    @Override
    public Promise<Boolean> delete(String key) {
        checkWritable();

        AzureStoreLog.LOG.debug("Deleting {}", key);
        return callClient(ops -> ops.delete(key));
    }

    @Override
    public Promise<Map<String, Boolean>> deleteAll(List<String> keys) {
        checkWritable();

        AzureStoreLog.LOG.debug("Batch deleting {}", keys);

        ArrayList<String> urls = new ArrayList<>();
        HashMap<String, String> urlToKeyMap = new HashMap<>();

        AzureContainerOperations ops = client.containerClient();
        for (String key : keys) {
            // Uses the same account/container/key form that urlOf recovers from each response's
            // request, which is how responses are matched back to keys. Repeated keys share one
            // map entry.
            String url = ops.accountUrl() + "/" + ops.containerName() + "/" + key;
            AzureStoreLog.LOG.debug("Key {} has URL {}", key, url);
            urls.add(url);
            urlToKeyMap.put(url, key);
        }

        // The subscriber completes the promise itself, either when the response stream completes
        // or after recording a BlobBatchStorageException.
        return Promise.async(downstream ->
            ops.deleteBlobs(urls, DeleteSnapshotsOptionType.INCLUDE)
                .subscribe(new BatchDeleteSubscriber(downstream, urlToKeyMap)));
    }

    /*
     * Collects the per-key results of a batch delete. A BlobBatchStorageException marks the keys it lists as failed
     * and all other keys as deleted.
     * */
    private static class BatchDeleteSubscriber extends BaseSubscriber {

        private final Downstream<? super Map<String, Boolean>> downstream;
        private final Map<String, String> urlToKey;
        private final ImmutableMap.Builder<String, Boolean> resultBuilder;

        BatchDeleteSubscriber(Downstream<? super Map<String, Boolean>> downstream, Map<String, String> urlToKeyMap) {
            this.downstream = downstream;
            this.urlToKey = urlToKeyMap;
            resultBuilder = ImmutableMap.builder();
        }

        @Override
        protected void hookOnSubscribe(Subscription subscription) {
            // Asks for one response at a time, and handleResponse requests the next only after
            // recording the current one, so results are handled strictly in sequence.
            subscription.request(1);
        }

        /**
         * Finds the key through the query-less request URL and records true only for status 202.
         * For example, a 404 for a key records false.
         */
        protected void handleResponse(Response<Void> response) {
            String url = urlOf(response.getRequest());
            String key = urlToKey.get(url);

            resultBuilder.put(key, response.getStatusCode() == 202);
            this.request(1);
        }

        @Override
        protected void hookOnError(Throwable throwable) {
            // Only a batch-level failure becomes a partial result. Any other error fails the whole
            // promise with no per-key map.
            if (throwable instanceof BlobBatchStorageException) {
                recordBatchErrors((BlobBatchStorageException) throwable);
            } else {
                downstream.error(throwable);
            }
        }

        private void recordBatchErrors(BlobBatchStorageException be) {

            // Working set of keys that this exception has not yet given a result. Keys are removed
            // as failures are recorded, and the second loop marks whatever remains as deleted.
            HashSet<String> markAsUnknown = new HashSet<>(urlToKey.values());

            for (BlobStorageException e : be.getBatchExceptions()) {
                String url = urlOf(e.getResponse().getRequest());
                String key = urlToKey.get(url);
                // A failing response whose URL matches none of the built URLs is logged but cannot
                // be tied to a key.
                if (key != null) {
                    resultBuilder.put(key, false);
                    markAsUnknown.remove(key);
                    AzureStoreLog.LOG.warn("Error deleting object {}, error: {}", key, e.getErrorCode());
                    AzureStoreLog.LOG.debug("Error deleting object {}, response:\n{}", key, e.getServiceMessage());
                } else {
                    AzureStoreLog.LOG.warn("Error response while deleting objects for unexpected URL {}, error: {} - {}", url, e.getErrorCode(), e.getServiceMessage());
                }
            }
            for (String key : markAsUnknown) {
                AzureStoreLog.LOG.debug("Object {} not in exception list in response, marking as successful", key);
                resultBuilder.put(key, true);
            }
            downstream.success(resultBuilder.build());
        }

        @Override
        protected void hookOnComplete() {
            downstream.success(resultBuilder.build());
        }

        @Override
        protected void hookOnNext(Object response) {
            // The raw BaseSubscriber delivers Object, so each element is cast to the Response type
            // that the batch PagedFlux emits.
            handleResponse((Response<Void>) response);
        }
    }

    @Override
    public Promise<Boolean> exists(String key) {
        AzureStoreLog.LOG.debug("Checking existence of {}", key);
        return callClient(ops -> ops.exists(key));
    }

    /**
     * Applies the work to the current container client and adapts the resulting Mono to a promise
     * through its CompletableFuture. An empty Mono completes with null.
     */
    private <T> Promise<T> callClient(Function<AzureContainerOperations, Mono<T>> work) {
        return Promise.toPromise(work.apply(client.containerClient()).toFuture());
    }

    @Override
    public Publisher<List<ObjectMetadata>> listObjects(String prefix) {
        return listBlobs(prefix, item -> new ObjectMetadata(
            item.getName(),
            item.getProperties().getContentLength(),
            item.getProperties().getLastModified().toInstant()));
    }

    @Override
    public Publisher<List<String>> listKeys(String prefix) {
        return listBlobs(prefix, BlobItem::getName);
    }

    @Override
    public Promise<ObjectMetadata> getMetadata(String key) {
        // Fetches blob properties instead of content, so only the size and last-modified time are
        // read. Not-found is mapped as in read.
        return callClient(ops -> ops.properties(key))
            .map(properties -> new ObjectMetadata(key, properties.getBlobSize(), properties.getLastModified().toInstant()))
            .apply(mapNotFound(key));
    }

    /**
     * Emits one list per service page, with each page holding at most maxResultsPerPage items. For
     * example, 2,500 matches with a cap of 1,000 need at least three lists.
     */
    private <T> Publisher<List<T>> listBlobs(String prefix, Function<BlobItem, T> resultMapper) {
        AzureStoreLog.LOG.debug("Listing keys under {}", prefix);
        ListBlobsOptions options = new ListBlobsOptions()
            .setPrefix(prefix)
            .setMaxResultsPerPage(client.maxResultsPerPage());

        return client.containerClient().listBlobs(options)
            .byPage()
            .map(response -> response.getValue().stream()
                .map(resultMapper)
                .toList());
    }

    private static Flux<ByteBuffer> toByteBuffers(Publisher<ByteBuf> dataStream) {
        return Flux.from(dataStream)
            .map(byteBuf -> ByteBufStreams.convert(byteBuf, ByteBufStreams::toByteBuffer));
    }

    /**
     * Return the url without its query string. This enables us to match it with operations when
     * performing batch deletes.
     */
    private static String urlOf(HttpRequest request) {
        // When there is no query, the split yields the whole URL as element 0, so that case works
        // too.
        return request.getUrl().toExternalForm().split("\\?")[0];
    }

    /**
     * Throws synchronously, before any promise or operation is created, whenever the config marks
     * the container as pre-signable.
     */
    private void checkWritable() {
        if (isPreSignable()) {
            throw new PresignDisabledException();
        }
    }

    /**
     * Compares only the storage error code, so failures such as authorization errors are never
     * treated as a missing object.
     */
    private static boolean isNotFound(BlobStorageException e) {
        return BlobErrorCode.BLOB_NOT_FOUND.equals(e.getErrorCode());
    }

    /**
     * Returns a transformer for Promise.apply that turns BlobStorageExceptions matching isNotFound
     * into ObjectNotFoundException, carrying the key and the original cause.
     */
    private static <T> ratpack.func.Function<Promise<T>, Promise<T>> mapNotFound(String key) {
        return PromiseErrorMapper.mapError(BlobStorageException.class, AzureBlobStore::isNotFound, e -> new ObjectNotFoundException(key, e));
    }
}
