/*
 * Holds a static S3 access key pair, read from JSON; the secret is redacted from the generated
 * toString.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.immutables.value.Value;

/**
 * A static access key.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3Credentials.class)
public interface S3Credentials {

    String accessKey();

    @Value.Redacted
    String secretKey();
}
