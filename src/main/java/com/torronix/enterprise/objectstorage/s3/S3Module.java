/*
 * Wires S3 object storage into Guice: it installs the client and config modules, registers a
 * health check, adds the adapter and URL presigner to shared sets, maps the adapter's store type
 * to S3ObjectStore, and builds an assisted-inject factory for DefaultS3Client. Two singleton
 * providers then pick a live or a disabled implementation, the client by which connection config
 * is present and the presigner by whether a connection exists and presigned URLs are enabled.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.torronix.guice.BaseModule;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.ratpack.health.provider.HealthCheckProvider;

import java.util.Optional;

public final class S3Module extends BaseModule {

    @Override
    protected void configure() {
        install(new S3ClientModule());
        install(new S3ConfigModule());
        // Health check
        bind(S3HealthCheck.class);
        HealthCheckProvider.bind(binder(), S3HealthCheck.class);

        // Set bindings contribute to sets that other modules can also add to, so these join other
        // ObjectStore and PreSigner implementations instead of replacing them.
        Multibinder.newSetBinder(binder(), ObjectStore.class).addBinding().to(ObjectStoreAdapter.class);
        Multibinder.newSetBinder(binder(), PreSigner.class).addBinding().to(S3UrlPresigner.class);
        // Keyed by ObjectStoreAdapter.TYPE, so a lookup by that store type resolves to
        // S3ObjectStore.
        MapBinder.newMapBinder(binder(), ObjectStoreType.class, ObjectStoreOperationFactory.class)
            .addBinding(ObjectStoreAdapter.TYPE)
            .to(S3ObjectStore.class);

        install(new FactoryModuleBuilder()
            .build(DefaultS3Client.Factory.class));
    }

    @Provides
    @Singleton
    public static S3ClientProvider provideObjectStorage(S3Config s3Config,
                                                        Optional<S3EmbeddedConfig> embeddedConfig,
                                                        DefaultS3Client.Factory s3ClientFactory) {
        // An explicit connection takes precedence over embedded config; the factory gets false
        // here and true in the embedded branch.
        if (s3Config.connection().isPresent()) {
            return s3ClientFactory.create(s3Config, false);
        }

        if (embeddedConfig.isPresent()) {
            // The copy keeps every other S3Config setting and only swaps in the embedded
            // connection.
            S3Config embeddedS3Config = s3Config
                    .toBuilder()
                    .connection(embeddedConfig.get().connectionConfig())
                    .build();
            return s3ClientFactory.create(embeddedS3Config, true);
        }

        // Without any connection a disabled client is returned, so injection still succeeds.
        return new DisabledS3Client();
    }

    @Provides
    @Singleton
    public static S3PresignerProvider provideUrlPreSigner(S3Config s3Config,
                                                          Optional<S3UrlPreSignerConfig> urlPreSignerConfig) {
        if (isPreSignerEnabled(s3Config, urlPreSignerConfig)) {
            return new S3PresignerService(s3Config, urlPreSignerConfig);
        }
        return new DisabledS3Presigner();
    }

    private static boolean isPreSignerEnabled(S3Config s3Config,
                                              Optional<S3UrlPreSignerConfig> urlPreSignerConfig) {
        // A present presigner config decides on its own, so one lacking a connection disables
        // presigning even when s3Config has a connection and enables it.
        return urlPreSignerConfig
                .map(u -> u.connection().isPresent() && u.getPresignedUrlConfig().isEnabled())
                .orElseGet(() -> {
                    return s3Config.connection().isPresent() && s3Config.getPresignedUrlConfig().isEnabled();
                });
    }
}
