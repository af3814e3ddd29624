/*
 * Builds a Cloud Storage client from configuration by applying optional credentials, project id
 * and host on top of the library defaults. Each call creates a new client; both the client
 * provider and the health check call it.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class GoogleCloudStorageClients {

    private GoogleCloudStorageClients() {
    }

    static Storage createStorage(GoogleCloudStorageConfig googleCloudStorageConfig) {
        var builder = StorageOptions.newBuilder();

        // JSON is used whenever present, regardless of type. Without it, the builder keeps the
        // default credential lookup.
        googleCloudStorageConfig
                .credentials()
                .serviceAccountJson()
                .map(GoogleCloudStorageClients::parseCredentials)
                .ifPresent(builder::setCredentials);

        // Project id and host are overridden only when set, so an absent value keeps the library
        // default.
        googleCloudStorageConfig.projectId().ifPresent(builder::setProjectId);
        googleCloudStorageConfig.host().ifPresent(builder::setHost);

        return builder.build().getService();
    }

    private static ServiceAccountCredentials parseCredentials(String json) {
        // Malformed or incomplete JSON surfaces as an unchecked IllegalArgumentException, so a bad
        // credentials value fails client creation.
        try (var stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))){
            return ServiceAccountCredentials.fromStream(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read service account credentials from config", e);
        }
    }
}
