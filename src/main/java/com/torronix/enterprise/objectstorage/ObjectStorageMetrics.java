/*
 * Holds the store, load and delete metrics that TimingObjectStore updates, and exposes them to a
 * metric registry under the "objectstorage." prefix. Each kind of operation has a timing histogram
 * and an error meter, and store and load also keep a per-operation size histogram, a running byte
 * counter and an in-flight count. Callers must pair each started call with a finished call,
 * because the in-flight counts only move by one in each direction and would drift otherwise.
 */
package com.torronix.enterprise.objectstorage;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import ratpack.exec.Operation;

import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.core.MetricFactory;

/**
 * One instance per injector, so the values TimingObjectStore records are the same ones registered
 * in register.
 */
@Singleton
public final class ObjectStorageMetrics implements MetricContributor {

  private static final String PREFIX = "objectstorage.";

  final Histogram storeTime = MetricFactory.histogram();
  final Histogram storeSize = MetricFactory.histogram();
  final Counter storeBytes = new Counter();
  final AtomicInteger activeStores = new AtomicInteger();
  /**
   * Meters take the injected clock, so they are built in the constructor rather than where they
   * are declared.
   */
  final Meter storeErrors;

  final Histogram loadTime = MetricFactory.histogram();
  final Histogram loadSize = MetricFactory.histogram();
  final Counter loadBytes = new Counter();
  final AtomicInteger activeLoads = new AtomicInteger();
  final Meter loadErrors;

  final Histogram deleteTime = MetricFactory.histogram();
  final Meter deleteErrors;

  @Inject
  public ObjectStorageMetrics(Clock clock) {
    storeErrors = MetricFactory.meter(clock);
    loadErrors = MetricFactory.meter(clock);
    deleteErrors = MetricFactory.meter(clock);
  }

  @Override
  public Operation register(MetricRegistry metricRegistry) {
    // Registration runs only when the returned operation is executed. Each supplier hands over the
    // existing field, and each gauge is given a method reference to its counter rather than a
    // copied value.
    return Operation.of(() -> {
      metricRegistry.histogram(metricName("store.time"), () -> storeTime);
      metricRegistry.histogram(metricName("store.size"), () -> storeSize);
      metricRegistry.counter(metricName("store.bytes"), () -> storeBytes);
      metricRegistry.gauge(metricName("store.active"), () -> MetricFactory.gauge(activeStores::get));
      metricRegistry.meter(metricName("store.error"), () -> storeErrors);

      metricRegistry.histogram(metricName("load.time"), () -> loadTime);
      metricRegistry.histogram(metricName("load.size"), () -> loadSize);
      metricRegistry.counter(metricName("load.bytes"), () -> loadBytes);
      metricRegistry.gauge(metricName("load.active"), () -> MetricFactory.gauge(activeLoads::get));
      metricRegistry.meter(metricName("load.error"), () -> loadErrors);

      metricRegistry.histogram(metricName("delete.time"), () -> deleteTime);
      metricRegistry.meter(metricName("delete.error"), () -> deleteErrors);
    });
  }

  public void storeStarted() {
    activeStores.incrementAndGet();
  }

  public void storeFinished() {
    activeStores.decrementAndGet();
  }

  public void recordStoreTime(Duration duration) {
    // Durations are stored in whole milliseconds, truncated, so 1.9 ms records 1.
    storeTime.update(duration.toMillis());
  }

  public void recordStoreSize(long size) {
    // The histogram gets one sample per store while the counter accumulates, so stores of 100 and
    // 300 bytes give two samples and a count of 400.
    storeSize.update(size);
    storeBytes.inc(size);
  }

  public void recordStoreError() {
    storeErrors.mark();
  }

  void loadStarted() {
    activeLoads.incrementAndGet();
  }

  void loadFinished() {
    activeLoads.decrementAndGet();
  }

  void recordLoadTime(Duration duration) {
    loadTime.update(duration.toMillis());
  }

  void recordLoadError() {
    loadErrors.mark();
  }

  void recordLoadSize(long size) {
    loadSize.update(size);
    loadBytes.inc(size);
  }

  void recordDeleteTime(Duration duration) {
    deleteTime.update(duration.toMillis());
  }

  void recordDeleteError() {
    deleteErrors.mark();
  }

  void recordDeleteErrors(long num) {
    // Marks the meter num times in a single call, which suits a batch delete that reports several
    // failures at once.
    deleteErrors.mark(num);
  }

  private static String metricName(String name) {
    // For example "store.time" becomes "objectstorage.store.time".
    return PREFIX + name;
  }
}
