/*
 * Translates Cloud Storage not-found failures into ObjectNotFoundException for promise pipelines.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.StorageException;
import com.torronix.enterprise.java.util.ExceptionUtils2;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.ratpack.exec.PromiseErrorMapper;

import java.util.Optional;

import ratpack.exec.Promise;
import ratpack.func.Function;

final class StorageErrors {

    private StorageErrors() {}

    static boolean isNotFound(Throwable throwable) {
        // Searches the cause chain for a StorageException and treats it as not found only when its
        // code is 404; if there is no such cause, the result is false.
        return Optional.ofNullable(ExceptionUtils2.findCause(throwable, StorageException.class))
                .map(e -> e.getCode() == 404)
                .orElse(false);
    }

    /**
     * Rethrows not-found {@link StorageException}s as
     * {@link ObjectNotFoundException}s
     */
    static <T> Function<Promise<T>, Promise<T>> wrapErrors(String key) {
        // Matching failures become an ObjectNotFoundException that carries the key, with the
        // StorageException found as its cause.
        return PromiseErrorMapper.mapError(Exception.class,
                StorageErrors::isNotFound,
                e -> new ObjectNotFoundException(key, ExceptionUtils2.findCause(e, StorageException.class)));
    }
}
