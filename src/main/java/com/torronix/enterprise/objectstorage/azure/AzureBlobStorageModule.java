/*
 * Wires the Azure Blob store into Guice: it installs the shared object-storage, exposed-service
 * and config modules, binds the "azureBlobStore" section, adds AzureBlobStore to the set of object
 * stores and registers AzureStoreConnector as the operation factory for the Azure type. The client
 * provider comes from the provider method below and is built from the optional config, so every
 * binding exists whether or not the section is present.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.torronix.enterprise.config.ConfigBindings;
import com.torronix.enterprise.config.ConfigModule;
import com.torronix.enterprise.objectstorage.ObjectStorageModule;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.guice.BaseModule;
import com.torronix.guice.service.ExposedServiceModule;

import java.util.Optional;

/**
 * Object storage on Azure Blob, configured by the "azureBlobStore" config section.
 */
public final class AzureBlobStorageModule extends BaseModule {

    @Override
    protected void configure() {
        install(new ObjectStorageModule());

        install(new ExposedServiceModule());

        install(new ConfigModule());
        ConfigBindings.bind(binder(), AzureBlobStorageConfig.class);

        bind(AzureBlobStore.class);
        // Adds the store to the multibound set of ObjectStore, where it sits beside any other
        // store bound the same way.
        Multibinder.newSetBinder(binder(), ObjectStore.class).addBinding().to(AzureBlobStore.class);

        // Keyed by AzureBlobStore.NAME; ObjectStoreType is equal by name, so a lookup with any
        // ObjectStoreType of the same name finds this factory.
        MapBinder.newMapBinder(binder(), ObjectStoreType.class, ObjectStoreOperationFactory.class)
                .addBinding(AzureBlobStore.NAME)
                .to(AzureStoreConnector.class);

        // A Ratpack service: creates the container on start.
        bind(AzureContainerInitializer.class);
    }

    /**
     * Singleton, so the client is created once, and only when the config section is present.
     */
    @Provides
    @Singleton
    static AzureClientProvider provideAzureClientProvider(Optional<AzureBlobStorageConfig> config) {
        // An absent section yields UNCONFIGURED, whose methods other than isConfigured throw; a
        // present one builds the Azure clients here, once, because of the singleton scope.
        return config.map(AzureClientProvider::configured).orElse(AzureClientProvider.UNCONFIGURED);
    }
}
