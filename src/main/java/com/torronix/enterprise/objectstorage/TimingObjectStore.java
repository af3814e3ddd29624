/*
 * Decorates the configured ObjectStore so that writes, whole reads, streamed reads and deletes
 * update ObjectStorageMetrics, while listing, existence, metadata and capability calls are
 * forwarded untouched. Single-value calls go through timed, which records the in-flight count, the
 * duration and either an error or a size around the delegate's promise. Streamed reads watch the
 * stream's signals instead.
 */
package com.torronix.enterprise.objectstorage;

import io.netty.buffer.ByteBuf;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.function.ToLongFunction;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.stream.Streams;

import com.torronix.ratpack.stream.ByteBufStreams;
import com.torronix.ratpack.stream.CountingPublisher;

/**
 * Wraps another object store and provides metrics on operations that are performed on it.
 */
public final class TimingObjectStore implements ObjectStore {

  private final ObjectStore delegate;
  private final ObjectStorageMetrics metrics;
  private final Clock clock;

  TimingObjectStore(ObjectStore delegate, ObjectStorageMetrics metrics, Clock clock) {
    this.delegate = delegate;
    this.metrics = metrics;
    this.clock = clock;
  }

  @Override
  public Operation writeStream(String key, Publisher<ByteBuf> dataStream) {
    // Bytes are counted as the delegate pulls them, so the size recorded afterwards is what
    // actually passed through, not a size known in advance.
    CountingPublisher counter = ByteBufStreams.countBytes(dataStream);
    // The operation is turned into a Promise<Void> so timed can be reused, which is why the size
    // extractor ignores its value and reads the counter instead.
    return timed(delegate.writeStream(key, counter).promise(),
      metrics::recordStoreTime, metrics::storeStarted, metrics::storeFinished, metrics::recordStoreError, metrics::recordStoreSize, v -> counter.getByteCount()
    ).operation();
  }

  @Override
  public Promise<ByteBuf> read(String key) {
    return timed(delegate.read(key),
      metrics::recordLoadTime, metrics::loadStarted, metrics::loadFinished, metrics::recordLoadError, metrics::recordLoadSize, ByteBuf::readableBytes
    );
  }

  @Override
  public Publisher<ByteBuf> readStream(String key) {
    CountingPublisher counter = ByteBufStreams.countBytes(delegate.readStream(key));

    // Fresh flags on each call give every returned publisher its own timing state.
    AtomicBoolean started = new AtomicBoolean();
    AtomicBoolean finished = new AtomicBoolean();
    AtomicLong startTime = new AtomicLong();

    // The load is timed from the first request until the stream completes, fails or is cancelled.
    return Streams.wiretap(counter, event -> {
      // Only the first request starts the clock, so later demand signals do not restart it.
      if (event.isRequest() && !started.getAndSet(true)) {
        metrics.loadStarted();
        startTime.set(clock.millis());
      }
      // The first terminal signal after the start closes the load, and a terminal signal that
      // arrives before any request is not recorded. For example, a request at 1000 ms and
      // completion at 1250 ms record 250 ms plus the counted bytes.
      if (started.get() && !finished.get()) {
        if (event.isError() || event.isComplete() || event.isCancel()) {
          finished.set(true);
          metrics.loadFinished();
          metrics.recordLoadTime(Duration.ofMillis(clock.millis() - startTime.get()));
        }
        // These checks run in the same pass that set finished, so the terminal signal itself is
        // still classified. A cancel records time but neither an error nor a size.
        if (event.isError()) {
          metrics.recordLoadError();
        }
        if (event.isComplete()) {
          metrics.recordLoadSize(counter.getByteCount());
        }
      }
    });
  }

  @Override
  public Promise<Boolean> delete(String key) {
    // Each delete adds one time sample, and a false result marks one delete error.
    return delegate.delete(key)
      .time(metrics::recordDeleteTime)
      .next(deleted -> {
        if (!deleted) {
          metrics.recordDeleteError();
        }
      });
  }

  @Override
  public Promise<Map<String, Boolean>> deleteAll(List<String> keys) {
    return delegate.deleteAll(keys)
      .time(metrics::recordDeleteTime)
      .next(map -> {
        // Counts the false entries, so {a: true, b: false, c: false} marks two errors against a
        // single time sample for the whole batch.
        long count = map.values().stream()
          .filter(success -> !success).count();
        if (count > 0) {
          metrics.recordDeleteErrors(count);
        }
      });
  }

  /**
   * Existence, listing and metadata calls pass straight through without metrics.
   */
  @Override
  public Promise<Boolean> exists(String key) {
    return delegate.exists(key);
  }

  @Override
  public Publisher<List<ObjectMetadata>> listObjects(String prefix) {
    return delegate.listObjects(prefix);
  }

  @Override
  public Publisher<List<String>> listKeys(String prefix) {
    return delegate.listKeys(prefix);
  }

  @Override
  public Publisher<List<String>> listKeysWithDelimiter(String prefix, String delimiter) {
    return delegate.listKeysWithDelimiter(prefix, delimiter);
  }

  @Override
  public Promise<ObjectMetadata> getMetadata(String key) {
    return delegate.getMetadata(key);
  }

  @Override
  public boolean isConfigured() {
    return delegate.isConfigured();
  }

  @Override
  public boolean isPreSignable() {
    return delegate.isPreSignable();
  }

  @Override
  public ObjectStoreType getType() {
    return delegate.getType();
  }

  /**
   * Forwarded rather than left to the interface defaults, so the delegate's own answer shows
   * through.
   */
  @Override
  public boolean supportsMultiDelete() {
    return delegate.supportsMultiDelete();
  }

  @Override
  public String getDescription() {
    return delegate.getDescription();
  }

  @Override
  public Promise<HealthCheckStatus> checkStatus() {
    return delegate.checkStatus();
  }

  @Override
  public boolean supportsPagination() {
    return delegate.supportsPagination();
  }

  private static <T> Promise<T> timed(
    Promise<T> work,
    Action<Duration> timeRecorder,
    Runnable startRecorder,
    Runnable finishRecorder,
    Runnable errorRecorder,
    LongConsumer sizeRecorder,
    ToLongFunction<T> sizeExtractor) {
    // Nothing is recorded until the promise is executed. onYield marks the start when the promise
    // is initiated, and the wiretap sees both success and failure, so the in-flight count is
    // decremented on either outcome.
    return work
      .time(timeRecorder)
      .onYield(startRecorder)
      .wiretap(result -> {
        finishRecorder.run();
        if (result.isError()) {
          errorRecorder.run();
        } else {
          sizeRecorder.accept(sizeExtractor.applyAsLong(result.getValue()));
        }
      });
  }

  @Override
  public <T extends ObjectStore> T unwrap(Class<T> type) {
    // return the delegate itself if it matches the requested type, otherwise let the delegate unwrap further
    if (type.isInstance(delegate)) {
      return type.cast(delegate);
    } else {
      // If the delegate does not override unwrap, the interface default throws
      // IllegalArgumentException.
      return delegate.unwrap(type);
    }
  }
}
