package com.torronix.enterprise.objectstorage;

/**
 * Thrown for a write or an upload URL where the store or its configuration does not allow it.
 */
public class PresignDisabledException extends RuntimeException {

  public PresignDisabledException() {
    super("Writing through pre-signed URLs is disabled for this object store");
  }
}
