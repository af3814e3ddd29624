package com.torronix.enterprise.objectstorage.azure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AzureStoreLog {

    /**
     * Fixed logger name, independent of this class's package or name.
     */
    public static final Logger LOG = LoggerFactory.getLogger("com.develocity.AzureBlobStore");

    private AzureStoreLog() {
    }
}
