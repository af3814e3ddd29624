/*
 * Entry point and factory for a runnable server. main checks for a single config path and starts
 * the server that create builds. create builds the Guice registry from the metrics,
 * request-timing, key-transaction and object-storage modules plus a health-check provider set. It
 * then mounts every bound InternalInfoRoutes under the internal prefix and the health endpoint at
 * "health".
 */
package com.torronix.ratpack.server;

import com.google.common.reflect.TypeToken;
import com.torronix.enterprise.objectstorage.ObjectStorageModule;
import com.torronix.enterprise.objectstorage.azure.AzureBlobStorageModule;
import com.torronix.enterprise.objectstorage.googlecloudstorage.GoogleCloudStorageModule;
import com.torronix.enterprise.objectstorage.s3.S3Module;
import com.torronix.ratpack.health.HealthCheckEndpoint;
import com.torronix.ratpack.health.provider.HealthCheckProvider;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;
import com.torronix.ratpack.metrics.keytransaction.web.KeyTransactionWebModule;
import com.torronix.ratpack.metrics.reporter.MetricsReporterModule;
import com.torronix.ratpack.metrics.request.RequestTimingModule;

import java.nio.file.Path;
import java.util.Set;

import ratpack.guice.Guice;
import ratpack.server.RatpackServer;

/**
 * The example server: the project's modules in a Ratpack server configured from the application's config file (YAML;
 * its "server" section is Ratpack's, the other sections are read by the modules). Internal-info routes are served
 * under {@code /internal}, the health checks at {@code /health}.
 */
public final class ExampleServer {

    /**
     * Keeps the generic type Set<InternalInfoRoutes>, so the registry lookup finds the Guice-bound
     * set rather than a raw Set.
     */
    private static final TypeToken<Set<InternalInfoRoutes>> INTERNAL_INFO_ROUTES = new TypeToken<>() {
    };

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the config file; any other count prints usage and exits with
        // status 2.
        if (args.length != 1) {
            System.err.println("Usage: ExampleServer <config file>");
            System.exit(2);
        }
        create(Path.of(args[0])).start();
    }

    public static RatpackServer create(Path configFile) throws Exception {
        // The empty multiBinder block declares the HealthCheckProvider set, so the set exists even
        // when no module adds a provider.
        return RatpackServer.of(server -> server
            .serverConfig(config -> config.yaml(configFile.toAbsolutePath()))
            .registry(Guice.registry(bindings -> bindings
                .module(MetricsReporterModule.class)
                .module(RequestTimingModule.class)
                .module(KeyTransactionWebModule.class)
                .module(ObjectStorageModule.class)
                .module(S3Module.class)
                .module(GoogleCloudStorageModule.class)
                .module(AzureBlobStorageModule.class)
                .multiBinder(HealthCheckProvider.class, providers -> {
                })
                .bind(HealthCheckEndpoint.class)
            ))
            .handlers(chain -> chain
                .prefix("internal", internal -> {
                    // Each routes object adds its handlers to this prefixed chain, so a handler
                    // registered at "prometheus" answers at /internal/prometheus.
                    for (InternalInfoRoutes routes : internal.getRegistry().get(INTERNAL_INFO_ROUTES)) {
                        routes.execute(internal);
                    }
                })
                .get("health", HealthCheckEndpoint.class)
            )
        );
    }

}
