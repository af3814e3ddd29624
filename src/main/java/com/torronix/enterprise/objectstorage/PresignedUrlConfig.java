/*
 * Configuration for pre-signed URLs, deserialized through its generated options type. By default
 * it is disabled, uses a five-minute expiration and has secure set to false.
 */
package com.torronix.enterprise.objectstorage;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.BuildableConfigStyle;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.obfuscation.KeepNameAndProperties;

import java.time.Duration;

import org.immutables.value.Value;

@Value.Immutable
@BuildableConfigStyle
@JsonDeserialize(as = PresignedUrlOptions.class)
@KeepNameAndProperties
public interface PresignedUrlConfig extends BuildableConfig<PresignedUrlConfig, PresignedUrlOptions, PresignedUrlOptions.Builder> {

  Duration MAX_EXPIRATION_DURATION = Duration.ofMinutes(30);
  Duration MIN_EXPIRATION_DURATION = Duration.ofSeconds(5);

  default boolean isEnabled() {
    return false;
  }

  default Duration getExpiration() {
    return Duration.ofMinutes(5);
  }

  default boolean isSecure() {
    return false;
  }

  @Value.Check
  default void validate() {
    // Runs as the value check on each built instance. Both bounds are inclusive, so 5 seconds and
    // 30 minutes pass while 4 seconds or 31 minutes fail.
    Preconditions.checkArgument(getExpiration().compareTo(MIN_EXPIRATION_DURATION) >= 0 && getExpiration().compareTo(MAX_EXPIRATION_DURATION) <= 0,
      () -> String.format("Presigned URLs expiration must be between %s and %s,", MIN_EXPIRATION_DURATION, MAX_EXPIRATION_DURATION));
  }

  interface Builder extends ConfigBuilder<PresignedUrlConfig, PresignedUrlOptions.Builder> {
  }

}
