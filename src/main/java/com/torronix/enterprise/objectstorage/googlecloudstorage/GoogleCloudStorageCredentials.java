package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.torronix.enterprise.value.BuildableConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/** Access credentials for Google Cloud Storage */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "GoogleCloudStorageCredentialsConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
public final class GoogleCloudStorageCredentials implements GoogleCloudStorageCredentialsConfig {

    @Nullable
    private final String serviceAccountJson;
    private final CredentialsType type;

    private GoogleCloudStorageCredentials(@Nullable String serviceAccountJson, CredentialsType type) {
        this.serviceAccountJson = serviceAccountJson;
        this.type = type;
    }

    @Override
    @JsonProperty("serviceAccountJson")
    public Optional<String> serviceAccountJson() {
        return Optional.ofNullable(serviceAccountJson);
    }

    @Override
    @JsonProperty(value = "type", required = true)
    public CredentialsType type() {
        return type;
    }

    public final GoogleCloudStorageCredentials withServiceAccountJson(String value) {
        String newValue = Objects.requireNonNull(value, "serviceAccountJson");
        if (Objects.equals(this.serviceAccountJson, newValue)) {
            return this;
        }
        return validate(new GoogleCloudStorageCredentials(newValue, this.type));
    }

    public final GoogleCloudStorageCredentials withServiceAccountJson(Optional<String> optional) {
        String newValue = optional.orElse(null);
        if (Objects.equals(this.serviceAccountJson, newValue)) {
            return this;
        }
        return validate(new GoogleCloudStorageCredentials(newValue, this.type));
    }

    public final GoogleCloudStorageCredentials withType(CredentialsType value) {
        CredentialsType newValue = Objects.requireNonNull(value, "type");
        if (this.type == newValue) {
            return this;
        }
        return validate(new GoogleCloudStorageCredentials(this.serviceAccountJson, newValue));
    }

    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof GoogleCloudStorageCredentials && equalTo((GoogleCloudStorageCredentials) another);
    }

    private boolean equalTo(GoogleCloudStorageCredentials another) {
        return Objects.equals(serviceAccountJson, another.serviceAccountJson) && type.equals(another.type);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Objects.hashCode(serviceAccountJson);
        h += (h << 5) + type.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("GoogleCloudStorageCredentialsConfig").omitNullValues()
                .add("serviceAccountJson", serviceAccountJson).add("type", type).toString();
    }

    @Deprecated
    @JsonDeserialize
    @Generated(from = "GoogleCloudStorageCredentialsConfig", generator = "Immutables")
    static final class CredentialsJson implements GoogleCloudStorageCredentialsConfig {

        @Nullable
        @JsonIgnore
        Optional<String> serviceAccountJson = Optional.empty();

        @Nullable
        @JsonIgnore
        CredentialsType type;

        @JsonProperty(value = "serviceAccountJson")
        public void setServiceAccountJson(Optional<String> value) {
            this.serviceAccountJson = value;
        }

        @JsonProperty(value = "type", required = true)
        public void setType(CredentialsType value) {
            this.type = value;
        }

        @Override
        public Optional<String> serviceAccountJson() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CredentialsType type() {
            throw new UnsupportedOperationException();
        }
    }

    @Deprecated
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static GoogleCloudStorageCredentials fromJson(CredentialsJson json) {
        Builder builder = builder();
        if (json.serviceAccountJson != null) {
            builder.withServiceAccountJson(json.serviceAccountJson);
        }

        if (json.type != null) {
            builder.withType(json.type);
        }

        return builder.build();
    }

    private static GoogleCloudStorageCredentials validate(GoogleCloudStorageCredentials instance) {
        return (GoogleCloudStorageCredentials) instance.normalize();
    }

    public static GoogleCloudStorageCredentials copyOf(GoogleCloudStorageCredentialsConfig instance) {
        if (instance instanceof GoogleCloudStorageCredentials) {
            return (GoogleCloudStorageCredentials) instance;
        }
        return builder().from(instance).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Generated(from = "GoogleCloudStorageCredentialsConfig", generator = "Immutables")
    @NotThreadSafe
    public static final class Builder implements GoogleCloudStorageCredentialsConfig.Builder {

        private static final long INIT_BIT_TYPE = 0x1L;
        private long initBits = 0x1L;

        @Nullable
        private String serviceAccountJson;
        @Nullable
        private CredentialsType type;

        private Builder() {}

        @Override
        @CanIgnoreReturnValue
        public final Builder from(GoogleCloudStorageCredentialsConfig instance) {
            Objects.requireNonNull(instance, "instance");
            Optional<String> serviceAccountJsonOptional = instance.serviceAccountJson();
            if (serviceAccountJsonOptional.isPresent()) {
                withServiceAccountJson(serviceAccountJsonOptional);
            }
            withType(instance.type());
            return this;
        }

        @CanIgnoreReturnValue
        public final Builder withServiceAccountJson(String serviceAccountJson) {
            this.serviceAccountJson = Objects.requireNonNull(serviceAccountJson, "serviceAccountJson");
            return this;
        }

        @JsonProperty("serviceAccountJson")
        @CanIgnoreReturnValue
        public final Builder withServiceAccountJson(Optional<String> serviceAccountJson) {
            this.serviceAccountJson = serviceAccountJson.orElse(null);
            return this;
        }

        @JsonProperty(value = "type", required = true)
        @CanIgnoreReturnValue
        public final Builder withType(CredentialsType type) {
            this.type = Objects.requireNonNull(type, "type");
            initBits &= ~INIT_BIT_TYPE;
            return this;
        }

        @CanIgnoreReturnValue
        public Builder clear() {
            initBits = 0x1L;
            serviceAccountJson = null;
            type = null;
            return this;
        }

        public GoogleCloudStorageCredentials build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return GoogleCloudStorageCredentials.validate(new GoogleCloudStorageCredentials(serviceAccountJson, type));
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_TYPE) != 0) {
                attributes.add("type");
            }
            return "Cannot build GoogleCloudStorageCredentialsConfig, some of required attributes are not set " + attributes;
        }

        @Override
        public BuildableConfig buildConfig() {
            return build();
        }
    }
}
