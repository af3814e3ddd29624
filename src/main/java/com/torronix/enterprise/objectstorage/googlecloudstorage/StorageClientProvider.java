/*
 * Supplies the shared client and config, or reports that storage is disabled.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.Storage;

public interface StorageClientProvider {

    boolean isEnabled();

    Storage getStorage();

    GoogleCloudStorageConfig getConfig();

}
