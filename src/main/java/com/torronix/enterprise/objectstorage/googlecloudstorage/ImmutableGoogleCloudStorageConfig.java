/*
 * Holds the Google Cloud Storage settings as an immutable value that is built through a
 * Jackson-bound builder. The builder keeps every property nullable, so an unset value can be told
 * apart from a set one. The constructor then requires bucket and credentials, and it fills
 * readOnly, chunkConfig and presignedUrlConfig from the interface's defaults when they are unset.
 * projectId and host stay nullable and are returned as Optional.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.torronix.enterprise.objectstorage.PresignedUrlConfig;
import com.torronix.ratpack.config.ChunkConfig;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Immutable implementation of {@link GoogleCloudStorageConfig}; unset defaults come from the interface's default
 * methods. Read from the config section through its {@link Builder}.
 */
@JsonDeserialize(builder = ImmutableGoogleCloudStorageConfig.Builder.class)
public final class ImmutableGoogleCloudStorageConfig implements GoogleCloudStorageConfig {

    @Nullable
    private final String projectId;
    @Nullable
    private final String host;
    private final String bucket;
    private final GoogleCloudStorageCredentialsConfig credentials;
    private final boolean readOnly;
    private final ChunkConfig chunkConfig;
    private final PresignedUrlConfig presignedUrlConfig;

    private ImmutableGoogleCloudStorageConfig(Builder builder) {
        this.projectId = builder.projectId;
        this.host = builder.host;
        // A null bucket or null credentials throws NullPointerException naming the field, so a
        // config section that lacks either one fails when it is built.
        this.bucket = Objects.requireNonNull(builder.bucket, "bucket");
        this.credentials = Objects.requireNonNull(builder.credentials, "credentials");
        // The builder field is a Boolean, not a boolean, so an unset readOnly (null) falls back to
        // the interface default rather than to false; GoogleCloudStorageConfig.super calls the
        // interface's default method even though this class overrides it.
        this.readOnly = builder.readOnly != null ? builder.readOnly : GoogleCloudStorageConfig.super.readOnly();
        this.chunkConfig = builder.chunkConfig != null ? builder.chunkConfig : GoogleCloudStorageConfig.super.chunkConfig();
        this.presignedUrlConfig = builder.presignedUrlConfig != null
                ? builder.presignedUrlConfig
                : GoogleCloudStorageConfig.super.presignedUrlConfig();
    }

    @Override
    public Optional<String> projectId() {
        return Optional.ofNullable(projectId);
    }

    @Override
    public Optional<String> host() {
        return Optional.ofNullable(host);
    }

    @Override
    public String bucket() {
        return bucket;
    }

    @Override
    public GoogleCloudStorageCredentialsConfig credentials() {
        return credentials;
    }

    @Override
    public boolean readOnly() {
        return readOnly;
    }

    @Override
    public ChunkConfig chunkConfig() {
        return chunkConfig;
    }

    @Override
    public PresignedUrlConfig presignedUrlConfig() {
        return presignedUrlConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson matches JSON properties to the with-prefixed setters and calls build once it has
     * read them all.
     */
    @JsonPOJOBuilder(withPrefix = "with")
    public static final class Builder implements GoogleCloudStorageConfig.Builder {

        @Nullable
        private String projectId;
        @Nullable
        private String host;
        @Nullable
        private String bucket;
        @Nullable
        private GoogleCloudStorageCredentialsConfig credentials;
        @Nullable
        private Boolean readOnly;
        @Nullable
        private ChunkConfig chunkConfig;
        @Nullable
        private PresignedUrlConfig presignedUrlConfig;

        /**
         * Private, so code outside this class gets a builder through builder(), and Jackson
         * creates its own through reflection.
         */
        private Builder() {}

        @Override
        public Builder from(GoogleCloudStorageConfig instance) {
            // projectId and host are copied only when they are present and stay null otherwise.
            // The other values are always copied, so in the copy a default read from the instance
            // counts as explicitly set.
            instance.projectId().ifPresent(this::withProjectId);
            instance.host().ifPresent(this::withHost);
            return withBucket(instance.bucket())
                    .withCredentials(instance.credentials())
                    .withReadOnly(instance.readOnly())
                    .withChunkConfig(instance.chunkConfig())
                    .withPresignedUrlConfig(instance.presignedUrlConfig());
        }

        @JsonProperty("projectId")
        public Builder withProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        @JsonProperty("host")
        public Builder withHost(String host) {
            this.host = host;
            return this;
        }

        @JsonProperty("bucket")
        public Builder withBucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        /**
         * Jackson reads the credentials section into GoogleCloudStorageCredentials, because the
         * parameter's declared type is the interface.
         */
        @JsonProperty("credentials")
        @JsonDeserialize(as = GoogleCloudStorageCredentials.class)
        public Builder withCredentials(GoogleCloudStorageCredentialsConfig credentials) {
            this.credentials = credentials;
            return this;
        }

        /**
         * Autoboxed into the Boolean field, which marks readOnly as set even when it is false, so
         * the default no longer applies.
         */
        @JsonProperty("readOnly")
        public Builder withReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        @JsonProperty("chunkConfig")
        public Builder withChunkConfig(ChunkConfig chunkConfig) {
            this.chunkConfig = chunkConfig;
            return this;
        }

        @JsonProperty("presignedUrlConfig")
        public Builder withPresignedUrlConfig(PresignedUrlConfig presignedUrlConfig) {
            this.presignedUrlConfig = presignedUrlConfig;
            return this;
        }

        /**
         * May be called more than once; each call makes a new instance from the builder's current
         * values, and each throws if bucket or credentials is unset.
         */
        @Override
        public ImmutableGoogleCloudStorageConfig build() {
            return new ImmutableGoogleCloudStorageConfig(this);
        }
    }
}
