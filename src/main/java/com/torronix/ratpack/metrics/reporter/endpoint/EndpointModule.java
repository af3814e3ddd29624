/*
 * Wires up the metrics JSON endpoints: it installs the metrics bindings, binds the handler for the
 * whole registry, and registers the filtered route as internal-info routes.
 */
package com.torronix.ratpack.metrics.reporter.endpoint;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;
import com.torronix.ratpack.metrics.MetricsModule;

public final class EndpointModule extends BaseModule {
    @Override
    protected void configure() {
        install(new MetricsModule());
        bind(MetricsHandler.class);
        InternalInfoRoutes.register(binder(), MetricsEndpoint.class);
    }
}
