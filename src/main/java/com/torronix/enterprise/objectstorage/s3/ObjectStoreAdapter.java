/*
 * Implements the object store on an S3 bucket with the AWS async client, wrapping each SDK future
 * in a Ratpack Promise or Publisher. Every call gets its client and bucket from S3ClientProvider,
 * and each response or failure goes to S3HealthCheck.recordResult. Writes and deletes first call
 * checkWritable, which refuses them when upload is disabled in the usage config. translate turns a
 * missing key into ObjectNotFoundException, while exists maps it to false; listings fetch
 * ListObjectsV2 pages one at a time as they are requested.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.torronix.enterprise.java.util.ExceptionUtils2;
import com.torronix.enterprise.objectstorage.HealthCheckStatus;
import com.torronix.enterprise.objectstorage.ObjectMetadata;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PresignDisabledException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Result;
import ratpack.health.HealthCheck;
import ratpack.stream.Streams;

import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.ResponsePublisher;
import software.amazon.awssdk.core.async.SdkPublisher;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * The object store on the configured S3 bucket. Every S3 response, or failure, is recorded by the S3 health check.
 */
@Singleton
public final class ObjectStoreAdapter implements ObjectStore {

    public static final ObjectStoreType TYPE = ObjectStoreType.of("s3");

    private final S3ClientProvider clientProvider;
    private final ByteBufAllocator allocator;
    private final S3Metrics metrics;
    private final S3HealthCheck healthCheck;

    @Inject
    ObjectStoreAdapter(S3ClientProvider clientProvider, ByteBufAllocator allocator, S3Metrics metrics, S3HealthCheck healthCheck) {
        this.clientProvider = clientProvider;
        this.allocator = allocator;
        this.metrics = metrics;
        this.healthCheck = healthCheck;
    }

    @Override
    public Operation writeStream(String key, Publisher<ByteBuf> dataStream) {
        // Runs before the upload is built, so a pre-signable store throws straight from
        // writeStream rather than failing the returned Operation.
        checkWritable();
        // A new MultipartUploader is made for each write and shares only the client provider,
        // allocator and metrics; it reports each S3 result to the health check through the
        // callback.
        return new MultipartUploader(clientProvider, allocator, metrics).uploadStream(key, dataStream, healthCheck::recordResult);
    }

    @Override
    public Promise<ByteBuf> read(String key) {
        // BufferingResponseTransformer gathers the body, given the provider's lease id and a size
        // taken from GetObjectResponse::contentLength.
        return clientProvider.<ByteBuf>promiseWithClientAndBucket((client, leaseId) -> {
            // The transformer's result carries no response, so recordingResponse stores it here
            // for the health check; it stays null when the request fails before any response
            // arrives.
            AtomicReference<GetObjectResponse> response = new AtomicReference<>();
            BufferingResponseTransformer<GetObjectResponse> body = new BufferingResponseTransformer<>(allocator, leaseId, GetObjectResponse::contentLength, Optional.empty());
            return Promise.toPromise(client.getObject(r -> r.bucket(bucket()).key(key), recordingResponse(body, response)))
                .wiretap(result -> record(result, response.get()));
        }).mapError(e -> {
            // Throwing inside mapError fails the promise with the translated error:
            // ObjectNotFoundException for a missing key, and ExceptionUtils2.wrap of the error for
            // anything else.
            throw translate(key, e);
        });
    }

    @Override
    public Publisher<ByteBuf> readStream(String key) {
        Publisher<ByteBuffer> body = clientProvider.publisherWithClient(client -> Streams.flatten(Streams.publish(
            Promise.toPromise(client.getObject(r -> r.bucket(bucket()).key(key), AsyncResponseTransformer.<GetObjectResponse>toPublisher()))
                .wiretap(result -> record(result, result.isError() ? null : result.getValue().response()))
                .mapError(e -> {
                    throw translate(key, e);
                })
                .map(Collections::<ResponsePublisher<GetObjectResponse>>singletonList))));
        // Each ByteBuffer is copied into a new ByteBuf of exactly its remaining size. bindExec
        // releases any buffer that is not delivered, such as one dropped on cancellation, and a
        // delivered buffer belongs to the subscriber.
        return Streams.bindExec(Streams.map(body, buffer -> allocator.buffer(buffer.remaining()).writeBytes(buffer)), ByteBuf::release);
    }

    @Override
    public Promise<Boolean> delete(String key) {
        checkWritable();
        // S3 also answers a delete of a missing key with success, so true only means that the
        // request succeeded.
        return clientProvider.withClient(client -> client.deleteObject(r -> r.bucket(bucket()).key(key)))
            .wiretap(healthCheck::recordResult)
            .map(response -> true);
    }

    /**
     * A key is true when it was deleted, false when its deletion failed.
     */
    @Override
    public Promise<Map<String, Boolean>> deleteAll(List<String> keys) {
        checkWritable();
        // Without multi-delete, each key gets its own delete, and a failure becomes false for that
        // key instead of failing the whole promise. The LinkedHashMap keeps the order in which the
        // entries arrive, and a duplicate key keeps its last result.
        if (!supportsMultiDelete()) {
            return Streams.publish(keys)
                .flatMap(key -> delete(key).mapError(e -> false).map(deleted -> Map.entry(key, deleted)))
                .toList()
                .map(entries -> {
                    Map<String, Boolean> results = new LinkedHashMap<>();
                    entries.forEach(entry -> results.put(entry.getKey(), entry.getValue()));
                    return results;
                });
        }
        // Keys are split into batches of the implementation's batch size, with one DeleteObjects
        // request per batch; for example, 2500 keys with a batch size of 1000 make requests of
        // 1000, 1000 and 500 keys. A failed batch request fails the whole promise, unlike in the
        // per-key path.
        return Streams.publish(Lists.partition(keys, batchSize()))
            .flatMap(this::deleteObjects)
            .toList()
            .map(batches -> {
                Map<String, Boolean> results = new LinkedHashMap<>();
                batches.forEach(results::putAll);
                return results;
            });
    }

    private Promise<Map<String, Boolean>> deleteObjects(List<String> keys) {
        List<ObjectIdentifier> objects = keys.stream().map(key -> ObjectIdentifier.builder().key(key).build()).toList();
        return clientProvider.withClient(client -> client.deleteObjects(r -> r.bucket(bucket()).delete(d -> d.objects(objects))))
            .wiretap(healthCheck::recordResult)
            .map(response -> {
                Map<String, Boolean> results = new LinkedHashMap<>();
                // Every key starts as false, and only keys listed in the response's deleted
                // entries become true, so a key that S3 reports as an error, or leaves out, stays
                // false.
                keys.forEach(key -> results.put(key, false));
                response.deleted().forEach(deleted -> results.put(deleted.key(), true));
                return results;
            });
    }

    @Override
    public Promise<Boolean> exists(String key) {
        // Only a not-found error becomes false; any other failure, including a missing bucket,
        // still fails the promise.
        return headObject(key).map(response -> true).mapError(ObjectStoreAdapter::isNotFound, e -> false);
    }

    @Override
    public Publisher<List<ObjectMetadata>> listObjects(String prefix) {
        return Streams.map(listPages(prefix, null), page -> page.contents().stream()
            .map(object -> new ObjectMetadata(object.key(), object.size(), object.lastModified()))
            .toList());
    }

    @Override
    public Publisher<List<String>> listKeys(String prefix) {
        return Streams.map(listPages(prefix, null), page -> page.contents().stream().map(S3Object::key).toList());
    }

    @Override
    public Publisher<List<String>> listKeysWithDelimiter(String prefix, String delimiter) {
        // Within each page, common prefixes come before object keys.
        return Streams.map(listPages(prefix, delimiter), page -> Stream.concat(
            page.commonPrefixes().stream().map(CommonPrefix::prefix),
            page.contents().stream().map(S3Object::key)
        ).toList());
    }

    /**
     * Pages of at most the implementation's batch size, fetched one after the other as they are requested.
     */
    private Publisher<ListObjectsV2Response> listPages(String prefix, String delimiter) {
        return clientProvider.publisherWithClient(client -> {
            // Paging state for this one publisher: the token of the next page and whether the last
            // page has already been fetched.
            AtomicReference<String> continuationToken = new AtomicReference<>();
            AtomicBoolean lastPage = new AtomicBoolean();
            // Each request for an item fetches the next page; once lastPage is set, yielding null
            // ends the stream, because Streams.flatYield treats a null value as completion.
            return Streams.flatYield(request -> lastPage.get()
                ? Promise.value(null)
                : Promise.toPromise(client.listObjectsV2(r -> r
                        .bucket(bucket())
                        .prefix(prefix)
                        .delimiter(delimiter)
                        .maxKeys(batchSize())
                        .continuationToken(continuationToken.get())))
                    .wiretap(healthCheck::recordResult)
                    .next(response -> {
                        continuationToken.set(response.nextContinuationToken());
                        // A null isTruncated counts as the last page, so a response without the
                        // flag ends the listing instead of fetching again.
                        lastPage.set(!Boolean.TRUE.equals(response.isTruncated()));
                    }));
        });
    }

    @Override
    public Promise<ObjectMetadata> getMetadata(String key) {
        return headObject(key)
            .map(response -> new ObjectMetadata(key, response.contentLength(), response.lastModified()))
            .mapError(e -> {
                throw translate(key, e);
            });
    }

    private Promise<HeadObjectResponse> headObject(String key) {
        return clientProvider.withClient(client -> client.headObject(r -> r.bucket(bucket()).key(key)))
            .wiretap(healthCheck::recordResult);
    }

    @Override
    public boolean isConfigured() {
        return clientProvider.isEnabled();
    }

    @Override
    public boolean isPreSignable() {
        // Checks isConfigured first, so the config of an unconfigured provider is never read here.
        return isConfigured() && clientProvider.config().getUsageConfig().isUploadDisabled();
    }

    private void checkWritable() {
        if (isPreSignable()) {
            throw new PresignDisabledException();
        }
    }

    @Override
    public ObjectStoreType getType() {
        return TYPE;
    }

    @Override
    public boolean supportsMultiDelete() {
        return clientProvider.config().getImplementationConfig().deleteObjectsSupported();
    }

    @Override
    public Promise<HealthCheckStatus> checkStatus() {
        // A failure of the bucket check becomes an unhealthy status that carries the error's
        // message and, through HealthCheckStatus.of, its stack trace; the returned promise itself
        // does not fail.
        return clientProvider.withPromiseClient(client -> S3ObjectStore.checkBucket(client, bucket()).map(HealthCheckStatus::healthy))
            .mapError(e -> HealthCheckStatus.of(HealthCheck.Result.unhealthy(e.getMessage(), e)));
    }

    @Override
    public boolean supportsPagination() {
        return true;
    }

    private String bucket() {
        return clientProvider.bucket();
    }

    private int batchSize() {
        return clientProvider.config().getImplementationConfig().batchSize();
    }

    private void record(Result<?> result, SdkResponse response) {
        // A failed result is recorded with its error, and a successful one with the SDK response,
        // which is null when none was captured.
        healthCheck.recordResult(result.isError() ? Result.error(result.getThrowable()) : Result.success(response));
    }

    private static boolean isNotFound(Throwable error) {
        S3Exception s3Error = ExceptionUtils2.findCause(error, S3Exception.class);
        // A NoSuchKeyException anywhere in the cause chain counts as not found, and so does any
        // other S3 404 except NoSuchBucketException, such as the 404 of a HEAD request, which has
        // no error body to name the key.
        return s3Error instanceof NoSuchKeyException || s3Error != null && s3Error.statusCode() == 404 && !(s3Error instanceof NoSuchBucketException);
    }

    private static RuntimeException translate(String key, Throwable error) {
        return isNotFound(error) ? new ObjectNotFoundException(key, error) : ExceptionUtils2.wrap(error);
    }

    /**
     * The transformer, also keeping the response it is handed.
     */
    private static <R extends SdkResponse, T> AsyncResponseTransformer<R, T> recordingResponse(AsyncResponseTransformer<R, T> transformer, AtomicReference<R> response) {
        return new AsyncResponseTransformer<>() {
            @Override
            public CompletableFuture<T> prepare() {
                return transformer.prepare();
            }

            @Override
            public void onResponse(R r) {
                // The response is stored before the call is delegated, so it is already set by the
                // time the wrapped transformer completes its future.
                response.set(r);
                transformer.onResponse(r);
            }

            @Override
            public void onStream(SdkPublisher<ByteBuffer> publisher) {
                transformer.onStream(publisher);
            }

            @Override
            public void exceptionOccurred(Throwable error) {
                transformer.exceptionOccurred(error);
            }
        };
    }
}
