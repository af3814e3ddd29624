/*
 * Builds an S3 presigner once, at construction, and closes it when the service stops. The optional
 * dedicated signer config is preferred over the main S3 config for the connection, presigned-URL
 * settings and path-style addressing.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.objectstorage.PresignedUrlConfig;

import java.net.URI;
import java.util.Optional;

import ratpack.service.Service;
import ratpack.service.StopEvent;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

final class S3PresignerService implements S3PresignerProvider, Service {

    private final S3Presigner presigner;

    S3PresignerService(S3Config config, Optional<S3UrlPreSignerConfig> signerConfig) {
        // A present signer config is used even if it has no connection, and in that case this line
        // throws instead of falling back to the main config.
        S3ConnectionConfig connection = signerConfig.map(S3UrlPreSignerConfig::connection).orElseGet(config::connection).orElseThrow();
        PresignedUrlConfig presignedUrlConfig = signerConfig.map(S3ConfigSource::getPresignedUrlConfig).orElseGet(config::getPresignedUrlConfig);
        boolean pathStyleEndpoint = signerConfig.map(S3ConfigSource::getImplementationConfig).orElseGet(config::getImplementationConfig).pathStyle();

        S3Presigner.Builder presignerBuilder = S3Presigner.builder()
            .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(pathStyleEndpoint).build())
            .credentialsProvider(S3CredentialsProviders.create(connection.credentials(), true));

        // Endpoint and region are applied only when the connection sets them; otherwise the SDK's
        // own resolution applies.
        connection.normalizedEndpoint().ifPresent(s -> presignerBuilder.endpointOverride(URI.create(s)));
        connection.region().ifPresent(s -> presignerBuilder.region(Region.of(s)));

        this.presigner = presignerBuilder.build();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public S3Presigner getPresigner() {
        return presigner;
    }

    @Override
    public void onStop(StopEvent event) throws Exception {
        // Releases the presigner's resources when the service stops.
        presigner.close();
    }
}
