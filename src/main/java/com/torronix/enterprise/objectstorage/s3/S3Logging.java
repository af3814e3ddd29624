/*
 * Holds one shared SLF4J logger for S3 code, named by a fixed string rather than a class.
 */
package com.torronix.enterprise.objectstorage.s3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class S3Logging{

    public static final Logger LOG = LoggerFactory.getLogger("com.develocity.S3");
    private S3Logging() {
    }
}
