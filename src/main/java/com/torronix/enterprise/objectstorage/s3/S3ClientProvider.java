/*
 * Gives access to a configured S3 client together with its bucket name. Every default helper
 * funnels into one of two methods that implementers supply: promiseWithClientAndBucket or
 * publisherWithClientAndBucket. The caller's work therefore runs with the client and bucket, and
 * comes back as a Ratpack Promise or a reactive Publisher.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.objectstorage.ObjectStorageProvider;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.service.Service;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.s3.S3AsyncClient;

public interface S3ClientProvider extends ObjectStorageProvider, Service {
    boolean isEnabled();

    AwsCredentialsProvider credentialsProvider();

    S3Config config();

    /**
     * The bucket is the connection's endpointKey. orElseThrow fails when no connection is
     * configured.
     */
    default String bucket() {
        return config().connection().orElseThrow().endpointKey();
    }

    default boolean isPathStyle() {
        return config().getImplementationConfig().pathStyle();
    }

    /**
     * Ignores the bucket argument. withClientAndBucket turns the returned CompletableFuture into a
     * Promise.
     */
    default <T> Promise<T> withClient(Function<S3AsyncClient, CompletableFuture<T>> work) {
        return withClientAndBucket((client, s) -> work.apply(client));
    }

    default <T> Promise<T> withClientAndBucket(BiFunction<S3AsyncClient, String, CompletableFuture<T>> work) {
        return promiseWithClientAndBucket((client, s) -> Promise.toPromise(work.apply(client, s)));
    }

    /**
     * Unlike withClient, the work already returns a Promise, so no conversion is needed.
     */
    default <T> Promise<T> withPromiseClient(Function<? super S3AsyncClient, ? extends Promise<T>> work) {
        return promiseWithClientAndBucket((client, s) -> work.apply(client));
    }

    <T> Promise<T> promiseWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Promise<T>> work);

    default <T> Publisher<T> publisherWithClient(Function<S3AsyncClient, Publisher<T>> work) {
        return publisherWithClientAndBucket((client, s) -> work.apply(client));
    }

    <T> Publisher<T> publisherWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Publisher<T>> work);

    /**
     * Presigned URLs count as enabled unless an implementation overrides this.
     */
    default boolean isPresignedDisabled() {
        return false;
    }
}
