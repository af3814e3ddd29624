package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;

import org.immutables.value.Value;

/**
 * The "s3Embedded" config section: the connection of an S3 host run beside the application, used when the "s3"
 * section has none. URLs are not pre-signed for it.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3EmbeddedConfig.class)
@ConfigPath(path = "/s3Embedded")
public interface S3EmbeddedConfig {

    S3ConnectionConfig connectionConfig();
}
