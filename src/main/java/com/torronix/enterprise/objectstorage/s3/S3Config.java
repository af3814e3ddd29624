package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * The "s3" config section: the store's connection, when it has one, and its settings.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3Config.class)
@ConfigPath(path = "/s3")
public interface S3Config extends S3ConfigSource {

    Optional<S3ConnectionConfig> connection();

    @Value.NonAttribute
    default ImmutableS3Config.Builder toBuilder() {
        return ImmutableS3Config.builder().from(this);
    }
}
