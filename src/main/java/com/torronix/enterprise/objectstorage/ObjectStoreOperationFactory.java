/*
 * Creates an operation for a given store type provider; factories are bound in a map keyed by
 * ObjectStoreType.
 */
package com.torronix.enterprise.objectstorage;

import ratpack.exec.Operation;

public interface ObjectStoreOperationFactory {

  Operation create(ObjectStoreTypeProvider typeProvider);
}
