/*
 * Guice wiring that installs the shared object-storage, exposed-service and config modules and
 * binds the storage configuration. It registers the blob store as both an ObjectStore and a
 * PreSigner, and maps STORAGE_KEY to the health-check factory.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.torronix.enterprise.config.ConfigBindings;
import com.torronix.enterprise.config.ConfigModule;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.ObjectStorageModule;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.guice.BaseModule;
import com.torronix.guice.service.ExposedServiceModule;

import java.util.Optional;

public final class GoogleCloudStorageModule extends BaseModule {

    @Override
    protected void configure() {
        install(new ObjectStorageModule());

        install(new ExposedServiceModule());

        install(new ConfigModule());
        ConfigBindings.bind(binder(), GoogleCloudStorageConfig.class);

        bind(GoogleCloudStorageBlobStore.class);

        Multibinder.newSetBinder(binder(), ObjectStore.class).addBinding().to(GoogleCloudStorageBlobStore.class);
        Multibinder.newSetBinder(binder(), PreSigner.class).addBinding().to(GoogleCloudStorageBlobStore.class);

        MapBinder.newMapBinder(binder(), ObjectStoreType.class, ObjectStoreOperationFactory.class)
                .addBinding(GoogleCloudStorageBlobStore.STORAGE_KEY)
                .to(GoogleCloudStorageHealthCheck.class);
    }

    @Provides
    @Singleton
    public static StorageClientProvider provideStorageClientProvider(Optional<GoogleCloudStorageConfig> config, Provider<GoogleCloudStorageClientProvider> provider) {
        if (config.isEmpty()) {
            // Without configuration, the disabled provider lets the store report itself
            // unconfigured instead of failing during injection.
            return new DisabledStorageClientProvider();
        }
        return provider.get();
    }
}
