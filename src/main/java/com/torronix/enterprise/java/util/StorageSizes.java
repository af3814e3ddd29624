/*
 * Picks the smaller of two sizes by byte count; on a tie it returns the first.
 */
package com.torronix.enterprise.java.util;

import com.torronix.enterprise.java.storage.StorageSize;

public final class StorageSizes {

    private StorageSizes() {
    }

    public static StorageSize min(StorageSize a, StorageSize b) {
        return a.bytes() <= b.bytes() ? a : b;
    }

}
