/*
 * Wires object storage into the injector: it installs support bindings, declares the store,
 * pre-signer and operation-factory binders, and registers the health check and the metrics. It
 * then picks the single active ObjectStore and PreSigner from the bound candidates.
 */
package com.torronix.enterprise.objectstorage;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.torronix.guice.BaseModule;
import com.torronix.ratpack.health.provider.HealthCheckProvider;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.support.SupportModule;

import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ObjectStorageModule extends BaseModule {

  @Override
  protected void configure() {
    install(new SupportModule());

    // register the set & map binders so they are always present, even when empty
    Multibinder.newSetBinder(binder(), ObjectStore.class);
    Multibinder.newSetBinder(binder(), PreSigner.class);
    MapBinder.newMapBinder(binder(), ObjectStoreType.class, ObjectStoreOperationFactory.class);

    bind(ObjectStoreHealthCheck.class);
    HealthCheckProvider.bind(binder(), ObjectStoreHealthCheck.class);

    MetricContributor.bind(binder(), ObjectStorageMetrics.class);
  }

  @Provides
  @Singleton
  ObjectStore provideObjectStore(Set<ObjectStore> objectStores, ObjectStorageMetrics metrics, Clock clock) {
    // Only stores that report themselves as configured are candidates, and collecting them into a
    // set means the names in the error below appear in no fixed order.
    Set<ObjectStore> configuredStores = objectStores.stream()
      .filter(ObjectStore::isConfigured)
      .collect(Collectors.toSet());

    if (configuredStores.isEmpty()) {
      // With none configured, the shared unconfigured store is returned unwrapped, so calls to it
      // are not timed.
      return UnconfiguredObjectStore.INSTANCE;
    } else if (configuredStores.size() == 1) {
      ObjectStore store = configuredStores.iterator().next();
      // Exactly one configured store is wrapped, so its writes, reads and deletes feed
      // ObjectStorageMetrics.
      return new TimingObjectStore(store, metrics, clock);
    } else {
      String stores = configuredStores.stream().map(store -> store.getType().getName()).collect(Collectors.joining(" "));
      throw new IllegalArgumentException("Multiple object stores are enabled: " + stores);
    }
  }

  @Provides
  @Singleton
  PreSigner providePreSigner(Set<PreSigner> preSigners) {
    List<PreSigner> enabledPreSigners = preSigners.stream().filter(PreSigner::supportsPresignedUrls).collect(Collectors.toList());
    // Zero enabled pre-signers fall back to PreSigner.DISABLED, one is used as it is, and two or
    // more make provision fail with an exception.
    return switch (enabledPreSigners.size()) {
      case 0 -> PreSigner.DISABLED;
      case 1 -> enabledPreSigners.get(0);
      default -> throw new IllegalArgumentException("Multiple object store url pre-signers are enabled; check your configuration");
    };
  }
}
