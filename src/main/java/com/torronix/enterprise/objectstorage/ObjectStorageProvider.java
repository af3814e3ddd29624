package com.torronix.enterprise.objectstorage;

/**
 * Gives a store its client; a disabled provider stands for a store that is not configured.
 */
public interface ObjectStorageProvider {

  boolean isEnabled();
}
