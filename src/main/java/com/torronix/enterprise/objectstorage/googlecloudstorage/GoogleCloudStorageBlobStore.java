/*
 * Implements object storage and URL pre-signing over the one bucket named in config, running each
 * Cloud Storage call on Ratpack blocking threads and returning promises, operations or publishers.
 * Most operations fetch the client and the config from the injected provider on every call.
 * Writes, deletes and upload signing are refused while readOnly is set, and signing also needs
 * presigned URLs enabled. Listings and streamed reads are delegated to page and chunk publishers
 * that are bound to the current execution.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.inject.Inject;
import com.torronix.enterprise.objectstorage.HealthCheckStatus;
import com.torronix.enterprise.objectstorage.ObjectMetadata;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.guice.service.ExposedService;
import com.torronix.ratpack.stream.ByteBufStreams;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.util.ReferenceCounted;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.health.HealthCheck;
import ratpack.stream.Streams;

@ExposedService
public class GoogleCloudStorageBlobStore implements ObjectStore, PreSigner {

    /**
     * Key shared by the config's getType and the module's health-check map binding, which ties
     * this store to its configuration.
     */
    public static final ObjectStoreType STORAGE_KEY = ObjectStoreType.of("googleCloudStorage");

    private final StorageClientProvider client;

    @Inject
    public GoogleCloudStorageBlobStore(StorageClientProvider googleCloudClientProvider) {
        this.client = googleCloudClientProvider;
    }

    @Override
    public Promise<HealthCheckStatus> checkStatus() {
        // Lists at most one blob; any failure becomes an unhealthy status that carries the error's
        // message and the error itself.
        return GoogleCloudStorageHealthCheck.listFirstPage(client.getStorage(), client.getConfig().bucket())
                .map(HealthCheckStatus::healthy)
                .mapError(error -> HealthCheckStatus.of(HealthCheck.Result.unhealthy(error.getMessage(), error)));
    }

    @Override
    public boolean isConfigured() {
        return client.isEnabled();
    }

    @Override
    public boolean isPreSignable() {
        return client.getConfig().readOnly();
    }

    @Override
    public ObjectStoreType getType() {
        return STORAGE_KEY;
    }

    @Override
    public String getDescription() {
        return "Google Cloud Storage - " + client.getConfig().bucket() + " bucket";
    }

    @Override
    public Operation writeStream(String key, Publisher<ByteBuf> dataStream) {

        requireWritable();

        GoogleCloudStorageLogging.LOG.debug("Storing {}", key);

        // The blob is addressed only by bucket and key, so no content type or other metadata is
        // set on upload.
        BlobInfo info = BlobInfo.newBuilder(client.getConfig().bucket(), key).build();

        // The writer channel is opened on a blocking thread, and each buffer is written there and
        // then released. The channel is closed after the whole stream has been consumed, and
        // closing it is what commits the upload in Cloud Storage.
        return Blocking.get(() -> client.getStorage().writer(info))
                .flatOp(channel ->
                        ByteBufStreams.forEach(
                                dataStream,
                                buf -> Blocking.get(() -> channel.write(buf.nioBuffer())).close(buf::release).operation()
                        ).promise()
                            .close(Blocking.op(channel::close))
                            .operation()
                );
    }

    @Override
    public boolean supportsPagination() {
        return true;
    }

    @Override
    public boolean supportsPresignedUrls() {
        // isConfigured is checked first because DisabledStorageClientProvider throws from
        // getConfig.
        return isConfigured() && client.getConfig().presignedUrlConfig().isEnabled();
    }

    @Override
    public URL signDownloadUrl(String key) {

        requirePresignSupport();

        BlobInfo info = BlobInfo.newBuilder(client.getConfig().bucket(), key).build();
        // Accept is signed as part of the V4 signature, so the download request must send Accept:
        // application/octet-stream or the signature will not match.
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaderNames.ACCEPT.toString(), HttpHeaderValues.APPLICATION_OCTET_STREAM.toString());
        // Expiry is taken from presignedUrlConfig in whole seconds; a 15-minute expiration signs
        // 900 seconds.
        return client
                .getStorage()
                .signUrl(
                    info,
                    client.getConfig().presignedUrlConfig().getExpiration().getSeconds(),
                        TimeUnit.SECONDS,
                        Storage.SignUrlOption.httpMethod(HttpMethod.GET),
                        Storage.SignUrlOption.withExtHeaders(headers),
                        Storage.SignUrlOption.withV4Signature()
                );
    }

    @Override
    public URL signUploadUrl(String key, long contentLength) {
        // Both checks throw before any signing happens: first when presigning is unsupported, then
        // when the store is read-only.
        requirePresignSupport();
        requireWritable();

        BlobInfo info = BlobInfo.newBuilder(client.getConfig().bucket(), key).build();
        // Content-Type and Content-Length become signed headers, so the upload must send exactly
        // this type and length; contentLength 1024 signs the value "1024".
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.APPLICATION_OCTET_STREAM.toString());
        headers.put(HttpHeaderNames.CONTENT_LENGTH.toString(), Long.toString(contentLength));
        return client.getStorage().signUrl(
                info,
                client.getConfig().presignedUrlConfig().getExpiration().getSeconds(),
                TimeUnit.SECONDS,
                Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                Storage.SignUrlOption.withExtHeaders(headers),
                Storage.SignUrlOption.withV4Signature());
    }

    @Override
    public Promise<ByteBuf> read(String key) {
        GoogleCloudStorageLogging.LOG.debug("Loading {}", key);
        // readAllBytes pulls the whole object into heap memory in one call, and the byte array is
        // wrapped without copying. Failures are passed through StorageErrors.wrapErrors along with
        // the key.
        return Blocking.get(() -> Unpooled.wrappedBuffer(client.getStorage().readAllBytes(client.getConfig().bucket(), key)))
                .apply(StorageErrors.wrapErrors(key));
    }


    @Override
    public Publisher<ByteBuf> readStream(String key) {
        // Streams the object in chunks of chunkConfig().chunkSize() bytes. The release disposer
        // frees any buffers that are dropped instead of being delivered.
        return Streams.bindExec(
                new BlobChunkPublisher(
                        client.getStorage(),
                        client.getConfig().bucket(),
                        key,
                        client.getConfig().chunkConfig().chunkSize()
                ),
                ReferenceCounted::release
        );
    }

    @Override
    public Promise<Boolean> delete(String key) {
        requireWritable();

        // Storage.delete returns false when the blob did not exist. The promise still yields true
        // and only a warning is logged, so deleting a missing key is not treated as an error.
        return Blocking.get(
                () -> client.getStorage().delete(client.getConfig().bucket(), key)
        ).map(deleted -> {
            if (!deleted) {
                GoogleCloudStorageLogging.LOG.warn("The specified key '{}' for deletion does not exist", key);
            }
            return true;
        });
    }

    @Override
    public Promise<Map<String, Boolean>> deleteAll(List<String> keys) {
        requireWritable();

        // Each key becomes a BlobId in the configured bucket, and all of them are sent in a single
        // batched delete call.
        List<BlobId> blobIds = keys.stream().map(s -> BlobId.of(client.getConfig().bucket(), s)).toList();
        // Results come back in the order of the requested keys
        return Blocking.get(() -> client.getStorage().delete(blobIds)).map(
                results -> new HashMap<>() {{
                    var iterator = results.iterator();
                    keys.forEach(s -> put(s, iterator.next()));
                }}
        );
    }

    @Override
    public Promise<Boolean> exists(String key) {
        // Storage.get returns null for a missing blob, which yields false rather than an error.
        return Blocking.get(() -> client.getStorage().get(client.getConfig().bucket(), key) != null);
    }

    @Override
    public Publisher<List<ObjectMetadata>> listObjects(String prefix) {
        // Each published list is one page of blobs, each mapped to its name, size and last update
        // time.
        return Streams.bindExec(
                new BlobPagePublisher<>(client.getStorage(), client.getConfig().bucket(), prefix, blob -> new ObjectMetadata(
                                blob.getName(),
                                blob.getSize(),
                                blob.asBlobInfo().getUpdateTimeOffsetDateTime().toInstant()
                        )
                )
        );
    }

    @Override
    public Publisher<List<String>> listKeys(String prefix) {
        // Same paging as listObjects, but only blob names are published.
        return Streams.bindExec(
                new BlobPagePublisher<>(
                        client.getStorage(),
                        client.getConfig().bucket(),
                        prefix,
                        BlobInfo::getName
                )
        );
    }

    @Override
    public Promise<ObjectMetadata> getMetadata(String key) {
        return Blocking.get(() -> {
            var blob = client.getStorage().get(client.getConfig().bucket(), key);
            if (blob == null) {
                // A missing blob fails the promise with ObjectNotFoundException, whereas exists
                // yields false for the same case.
                throw new ObjectNotFoundException(key);
            }
            return new ObjectMetadata(blob.getName(), blob.getSize(), blob.asBlobInfo().getUpdateTimeOffsetDateTime().toInstant());
        });
    }

    // Rejects modifications while the store is configured as read-only
    private void requireWritable() {
        if (isPreSignable()) {
            throw new PresignDisabledException();
        }
    }

    /**
     * Signing needs both a configured store and presigned URLs enabled in config.
     */
    private void requirePresignSupport() {
        if (!supportsPresignedUrls()) {
            throw new UnsupportedOperationException();
        }
    }
}
