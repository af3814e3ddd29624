/*
 * Enabled provider, injected only when configuration exists. It builds one Storage client from the
 * config at construction, then hands out that same client and config on every call for the life of
 * the provider.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.Storage;
import com.google.inject.Inject;
import com.torronix.guice.service.ExposedService;
import com.torronix.ratpack.exec.service.ExecService;

@ExposedService
final class GoogleCloudStorageClientProvider implements StorageClientProvider, ExecService {

    private final GoogleCloudStorageConfig config;
    private final Storage storage;

    @Inject
    GoogleCloudStorageClientProvider(GoogleCloudStorageConfig config) {
        this.config = config;
        this.storage = GoogleCloudStorageClients.createStorage(config);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Storage getStorage() {
        return storage;
    }

    @Override
    public GoogleCloudStorageConfig getConfig() {
        return config;
    }
}
