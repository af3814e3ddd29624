/*
 * Stands in for the S3 client when S3 is turned off: isEnabled reports false and every other
 * method throws UnsupportedOperationException, so callers must check isEnabled before requesting a
 * client, bucket, credentials or config.
 */
package com.torronix.enterprise.objectstorage.s3;

import java.util.function.BiFunction;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.s3.S3AsyncClient;

public final class DisabledS3Client implements S3ClientProvider {

    @Override
    public boolean isEnabled() { return false; }

    @Override
    public <T> Promise<T> promiseWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Promise<T>> work) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Publisher<T> publisherWithClientAndBucket(BiFunction<? super S3AsyncClient, String, ? extends Publisher<T>> work) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AwsCredentialsProvider credentialsProvider() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String bucket() {
        throw new UnsupportedOperationException();
    }

    @Override
    public S3Config config() {
        throw new UnsupportedOperationException();
    }
}
