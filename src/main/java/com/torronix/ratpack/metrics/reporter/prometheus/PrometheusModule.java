/*
 * Adds the Prometheus endpoint to the internal-info routes and installs MetricsModule for the
 * registry it exports.
 */
package com.torronix.ratpack.metrics.reporter.prometheus;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;
import com.torronix.ratpack.metrics.MetricsModule;

public final class PrometheusModule extends BaseModule {

    @Override
    protected void configure() {
        install(new MetricsModule());
        InternalInfoRoutes.register(binder(), PrometheusEndpoint.class);
    }

}
