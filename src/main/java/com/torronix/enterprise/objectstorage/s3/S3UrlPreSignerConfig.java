package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * The "s3UrlPreSigner" config section: when present, URLs are signed for its connection and settings instead of the
 * store's.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableS3UrlPreSignerConfig.class)
@ConfigPath(path = "/s3UrlPreSigner")
public interface S3UrlPreSignerConfig extends S3ConfigSource {

    Optional<S3ConnectionConfig> connection();
}
