/*
 * Anything that can report which ObjectStoreType it belongs to.
 */
package com.torronix.enterprise.objectstorage;

public interface ObjectStoreTypeProvider {
  ObjectStoreType getType();
}
