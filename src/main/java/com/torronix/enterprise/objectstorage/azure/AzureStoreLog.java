/*
 * Holds one shared logger, named after AzureBlobStore, for the Azure store classes.
 */
package com.torronix.enterprise.objectstorage.azure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AzureStoreLog {

    public static final Logger LOG = LoggerFactory.getLogger(AzureBlobStore.class);

    private AzureStoreLog() {
    }
}
