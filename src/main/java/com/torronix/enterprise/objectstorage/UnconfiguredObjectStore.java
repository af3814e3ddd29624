/*
 * Stands in as the active store when none is configured. Each overridden data operation records
 * that it was touched and then throws IllegalStateException at call time, rather than returning a
 * failed promise or publisher. isConfigured and isPreSignable answer false without marking access,
 * and wasAccessed reports whether any of the throwing overrides has run.
 */
package com.torronix.enterprise.objectstorage;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

/**
 * An {@link ObjectStore} which throws an exception if an attempt is made to read/write from it.
 * <p>
 * Methods like isConfigured() succeed, while operations on the store throw an illegal state exception.
 */
public class UnconfiguredObjectStore implements ObjectStore {
  /**
   * The module returns this one shared instance, so wasAccessed reflects calls from all of its
   * users.
   */
  public static final UnconfiguredObjectStore INSTANCE = new UnconfiguredObjectStore();

  /**
   * Set before each throw, so the flag is true even though the caller only sees the exception.
   */
  private boolean accessed = false;

  @Override
  public Operation writeStream(String key, Publisher<ByteBuf> dataStream) {
    // The inherited write calls this directly, so it throws here as well.
    accessed = true;
    throw new IllegalStateException("Attempting to write to object store but object storage is not configured");
  }

  @Override
  public Promise<HealthCheckStatus> checkStatus() {
    accessed = true;
    throw new IllegalStateException("Attempting to check status of object store but object storage is not configured");
  }

  @Override
  public Promise<ByteBuf> read(String key) {
    accessed = true;
    throw new IllegalStateException("Attempting to read from object store but object storage is not configured");
  }

  @Override
  public Publisher<ByteBuf> readStream(String key) {
    accessed = true;
    throw new IllegalStateException("Attempting to loadStream from object store but object storage is not configured");
  }

  @Override
  public Promise<Boolean> delete(String key) {
    accessed = true;
    throw new IllegalStateException("Attempting to delete from object store but object storage is not configured");
  }

  @Override
  public Promise<Map<String, Boolean>> deleteAll(List<String> keys) {
    accessed = true;
    throw new IllegalStateException("Attempting to delete from object store but object storage is not configured");
  }

  @Override
  public Promise<Boolean> exists(String key) {
    accessed = true;
    // Throws instead of answering false, so an unconfigured store is never mistaken for a missing
    // key.
    throw new IllegalStateException("Attempting to load object from object store but object storage is not configured");
  }

  @Override
  public Publisher<List<ObjectMetadata>> listObjects(String prefix) {
    accessed = true;
    throw new IllegalStateException("Attempting to list in object store but object storage is not configured");
  }

  @Override
  public Publisher<List<String>> listKeys(String prefix) {
    accessed = true;
    throw new IllegalStateException("Attempting to list keys in object store but object storage is not configured");
  }

  @Override
  public Publisher<List<String>> listKeysWithDelimiter(String prefix, String delimiter) {
    accessed = true;
    throw new IllegalStateException("Attempting to list keys in object store but object storage is not configured");
  }

  @Override
  public Promise<ObjectMetadata> getMetadata(String key) {
    accessed = true;
    throw new IllegalStateException("Attempting to get object metadata in object store but object storage is not configured");
  }

  @Override
  public boolean isConfigured() {
    // Returning false keeps ObjectStoreHealthCheck from registering a check that would call
    // checkStatus above.
    return false;
  }

  @Override
  public boolean isPreSignable() {
    return false;
  }

  @Override
  public ObjectStoreType getType() {
    // The inherited getDescription calls this, so it also marks access and throws.
    accessed = true;
    throw new IllegalStateException("Attempting to check object store type but object storage is not configured");
  }

  @Override
  public boolean supportsPagination() {
    accessed = true;
    throw new IllegalStateException("Attempting to check whether object store supports paginated object listing, but object storage is not configured");
  }

  /**
   * Stays true once set, since nothing here resets it.
   */
  public boolean wasAccessed() {
    return accessed;
  }
}
