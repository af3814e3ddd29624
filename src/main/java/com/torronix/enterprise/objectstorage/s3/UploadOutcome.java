/*
 * Result of an upload: success, checksum mismatch, or other error.
 */
package com.torronix.enterprise.objectstorage.s3;

public enum UploadOutcome {
    SUCCESS, CHECKSUM_MISMATCH, ERROR
}
