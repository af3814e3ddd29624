/*
 * Credentials section of the storage config, holding the credential type and optional
 * service-account JSON. normalize runs as the Immutables check after each build and returns the
 * same instance unchanged. WORKLOAD_IDENTITY passes without JSON. SERVICE_ACCOUNT with empty JSON
 * fails the build with the message below, which stops a misconfigured client from being created.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.torronix.enterprise.java.Preconditions;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;
import com.torronix.enterprise.value.ValueStyle;
import com.torronix.obfuscation.KeepNameAndProperties;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * Validated on construction: type must be set, and SERVICE_ACCOUNT also requires
 * serviceAccountJson.
 */
@ValueStyle
@KeepNameAndProperties
public interface GoogleCloudStorageCredentialsConfig extends BuildableConfig<GoogleCloudStorageCredentialsConfig, GoogleCloudStorageCredentials, GoogleCloudStorageCredentials.Builder> {

    Optional<String> serviceAccountJson();

    CredentialsType type();

    @Value.Check
    default GoogleCloudStorageCredentialsConfig normalize() {
        Preconditions.checkNotNull(type(), () -> "type() should be populated with WORKLOAD_IDENTITY or SERVICE_ACCOUNT, currently null");
        // Reads as "not SERVICE_ACCOUNT, or JSON present", so only SERVICE_ACCOUNT depends on the
        // JSON.
        Preconditions.checkArgument(
                type() != CredentialsType.SERVICE_ACCOUNT || !serviceAccountJson().isEmpty(),
                () -> "type() SERVICE_ACCOUNT requires serviceAccountJson() to be present"
        );
        return this;
    }

    interface Builder extends ConfigBuilder<GoogleCloudStorageCredentialsConfig, GoogleCloudStorageCredentials.Builder> {}
}
