package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * Where the bucket is and how to sign in. Without credentials the web identity token file and then the instance
 * profile are tried.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3ConnectionConfig.class)
public interface S3ConnectionConfig {

    /**
     * The bucket.
     */
    String endpointKey();

    Optional<S3Credentials> credentials();

    Optional<String> region();

    /**
     * The S3 host's URL when it is not AWS's, e.g. "http://127.0.0.1:9000"; the scheme defaults to https.
     */
    Optional<String> endpoint();

    @Value.NonAttribute
    default Optional<String> normalizedEndpoint() {
        return endpoint()
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(s -> s.contains("://") ? s : "https://" + s)
            .map(s -> s.endsWith("/") ? s.substring(0, s.length() - 1) : s);
    }
}
