/*
 * Reports the active object store's status as a health check and logs only the transitions between
 * healthy and unhealthy. The last result is kept in an AtomicReference, so each check compares
 * against the one before it.
 */
package com.torronix.enterprise.objectstorage;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.health.provider.HealthCheckProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.health.HealthCheck;
import ratpack.health.HealthCheck.Result;
import ratpack.registry.Registry;

@Singleton
public class ObjectStoreHealthCheck implements HealthCheckProvider {
  public static final String NAME = "ObjectStoreConnectionStatus";
  public static final Logger LOG = LoggerFactory.getLogger(ObjectStoreHealthCheck.class);

  private final ObjectStore objectStore;
  private final AtomicReference<Result> lastResult = new AtomicReference<>();

  @Inject
  public ObjectStoreHealthCheck(ObjectStore objectStore) {
    this.objectStore = objectStore;
  }

  @Override
  public Collection<HealthCheck> healthChecks() {
    if (objectStore.isConfigured()) {
      // An unconfigured store contributes no check, so this provider never calls checkStatus on a
      // store that would throw from it.
      return ImmutableList.of(HealthCheck.of(NAME, (Registry registry) -> checkHealth()));
    } else {
      return Collections.emptyList();
    }
  }

  private Promise<Result> checkHealth() {
    // The previous result is swapped out before logging, and the promise yields the plain Result.
    return objectStore.checkStatus()
      .next(status -> logStatusChange(status, lastResult.getAndSet(status.result)))
      .map(status -> status.result);
  }

  private void logStatusChange(HealthCheckStatus newResult, @Nullable Result previousStatus) {
    Result current = newResult.result;
    // A missing previous result counts as healthy. A first healthy check therefore logs nothing,
    // while a first unhealthy one gives true against false and is logged as a failure.
    boolean statusChanged = (previousStatus == null || previousStatus.isHealthy()) != current.isHealthy(); // xor
    if (statusChanged) {
      String type = objectStore.getType().getName();
      if (current.isHealthy()) {
        LOG.info("[{}] object store health status recovered: {}", type, current.getMessage());
      } else {
        LOG.error("[{}] object store health status failed: {}", type, current.getMessage());
        newResult.details.ifPresent(detail -> LOG.error("[{}] object store health details:\n{}", type, detail));
      }
    }
  }

}
