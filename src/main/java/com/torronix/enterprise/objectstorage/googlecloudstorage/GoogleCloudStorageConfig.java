/*
 * Configuration read from the /googleCloudStorage path and deserialized into its generated
 * immutable form. Only bucket and credentials are required; the other settings are optional or
 * have defaults. The store, the client factory and the health check all read from this one object.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;
import com.torronix.enterprise.config.ConfigRoot;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.ObjectStoreTypeProvider;
import com.torronix.enterprise.objectstorage.PresignedUrlConfig;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;
import com.torronix.enterprise.value.ValueStyle;
import com.torronix.obfuscation.KeepNameAndProperties;
import com.torronix.ratpack.config.ChunkConfig;

import java.util.Optional;

import org.immutables.value.Value;

@ValueStyle
@ConfigRoot
@ConfigPath(path = "/googleCloudStorage")
@JsonDeserialize(as = ImmutableGoogleCloudStorageConfig.class)
@KeepNameAndProperties
public interface GoogleCloudStorageConfig extends BuildableConfig<GoogleCloudStorageConfig, ImmutableGoogleCloudStorageConfig, ImmutableGoogleCloudStorageConfig.Builder>, ObjectStoreTypeProvider {

    Optional<String> projectId();

    Optional<String> host();

    /**
     * Every object key is stored in this single bucket.
     */
    String bucket();

    GoogleCloudStorageCredentialsConfig credentials();

    /**
     * When true, the store rejects writes, deletes and upload signing.
     */
    default boolean readOnly() {
        return false;
    }

    @Override
    @Value.NonAttribute
    default ObjectStoreType getType() {
        return GoogleCloudStorageBlobStore.STORAGE_KEY;
    }

    default ChunkConfig chunkConfig() {
        // An absent chunk section falls back to ChunkConfig's default instance, which sets the
        // chunk size for streamed reads.
        return BuildableConfig.defaultInstance(ChunkConfig.class);
    }

    default PresignedUrlConfig presignedUrlConfig() {
        // An absent section falls back to PresignedUrlConfig's default instance, which controls
        // whether URLs can be signed and how long they stay valid.
        return BuildableConfig.defaultInstance(PresignedUrlConfig.class);
    }

    interface Builder extends ConfigBuilder<GoogleCloudStorageConfig, ImmutableGoogleCloudStorageConfig.Builder> {}

}
