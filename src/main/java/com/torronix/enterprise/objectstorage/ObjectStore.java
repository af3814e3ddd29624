package com.torronix.enterprise.objectstorage;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.stream.Streams;

import com.torronix.enterprise.java.util.ExceptionUtils2;

public interface ObjectStore {

  /**
   * Simply writes the byte buffer to the object store, releasing it at the end. Does not allow writing large amounts
   * of data (i.e. data that should not be loaded entirely in memory).
   * <p>
   * If the buffer needs to persist beyond this call, the caller is responsible for calling retainedDuplicate() before
   * passing the reference to this method.
   */
  default Operation write(String key, ByteBuf buf) {
    // buf.retain() gives writeStream its own reference to release. The caller's reference is
    // released after success, or on failure before the error is rethrown wrapped, so one caller
    // reference is always consumed.
    return writeStream(key, Streams.publish(Promise.sync(() -> Collections.singleton(buf.retain())))).mapError(e -> {
      buf.release();
      throw ExceptionUtils2.wrap(e);
    }).next(buf::release);
  }

  /**
   * Properly releases the data stream in any case.
   */
  Operation writeStream(String key, Publisher<ByteBuf> dataStream);

  Promise<ByteBuf> read(String key);

  Publisher<ByteBuf> readStream(String key);

  Promise<Boolean> delete(String key);

  Promise<Map<String, Boolean>> deleteAll(List<String> keys);

  /**
   * Checks whether an object exists for the given key.
   */
  Promise<Boolean> exists(String key);

  Publisher<List<ObjectMetadata>> listObjects(String prefix);

  Publisher<List<String>> listKeys(String prefix);

  /**
   * Lists the keys under the given prefix, each truncated at the first instance of the delimiter.
   * Not supported unless an implementation overrides it.
   *
   * @param prefix    The prefix of a folder within the bucket.
   * @param delimiter The delimiter you wish to truncate each result record on.
   * @return A list of keys truncated at the first instance of the delimiter found in the key.
   */
  default Publisher<List<String>> listKeysWithDelimiter(String prefix, String delimiter) {
    throw new UnsupportedOperationException();
  }

  Promise<ObjectMetadata> getMetadata(String key);

  /**
   * ObjectStorageModule keeps only stores returning true here, and fails when more than one does.
   */
  boolean isConfigured();

  boolean isPreSignable();

  /**
   * @return the object store that was configured to be used
   */
  ObjectStoreType getType();

  /**
   * @return does this object store support delete a number of keys in a single transaction/request
   */
  default boolean supportsMultiDelete() {
    return false;
  }

  Promise<HealthCheckStatus> checkStatus();

  /**
   * @return <code>true</code> if this store implementation supports paginated object listing
   */
  boolean supportsPagination();

  /**
   * @return the object store implementation description/name
   */
  default String getDescription() {
    // Depends on getType, so a store whose getType throws also throws here.
    return getType().getName();
  }

  /**
   * Allows implementations and wrappers to provide access to internal sub-implementations if necessary
   *
   * @param type class of the implementation to return/access
   * @return an instance of the class passed in
   * @throws IllegalArgumentException if the class requested is not an implementation (or cannot be converted to) this instance
   */
  default <T extends ObjectStore> T unwrap(Class<T> type) {
    // Default for stores that wrap nothing. Wrappers override it to reach their delegate.
    throw new IllegalArgumentException();
  }
}
