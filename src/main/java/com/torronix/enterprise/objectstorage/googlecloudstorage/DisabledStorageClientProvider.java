/*
 * Provider used when no Cloud Storage configuration is present: it reports itself disabled, and
 * any request for the client or the config throws UnsupportedOperationException.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.Storage;

public final class DisabledStorageClientProvider implements StorageClientProvider {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Storage getStorage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public GoogleCloudStorageConfig getConfig() {
        throw new UnsupportedOperationException();
    }
}
