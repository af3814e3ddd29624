/*
 * Health-check factory registered per store type, plus the shared check logic. create casts the
 * generic config, builds a fresh client from it and lists the bucket. checkStatus reuses
 * listFirstPage with its existing client. Only success or failure matters, and the listed page is
 * discarded.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.storage.Storage;
import com.google.inject.Singleton;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;

@Singleton
class GoogleCloudStorageHealthCheck implements ObjectStoreOperationFactory {

    @Override
    public Operation create(ObjectStoreTypeProvider config) {
        var storageConfig = (GoogleCloudStorageConfig) config;
        var storage = GoogleCloudStorageClients.createStorage(storageConfig);

        return listFirstPage(storage, storageConfig.bucket());
    }

    static Operation listFirstPage(Storage client, String bucket) {
        return Blocking.op(
                () -> client.list(
                        bucket,
                        Storage.BlobListOption.pageSize(1L)
                )
        );
    }
}
