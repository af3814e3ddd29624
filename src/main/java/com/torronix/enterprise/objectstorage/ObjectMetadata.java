/*
 * Immutable record of a stored object's key, its size and its last-modified time.
 */
package com.torronix.enterprise.objectstorage;

import java.time.Instant;

public record ObjectMetadata(String key, long size, Instant lastModified) {
}
