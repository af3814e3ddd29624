/*
 * Groups the Graphite, endpoint and Prometheus reporter modules, so installing this one installs
 * all three.
 */
package com.torronix.ratpack.metrics.reporter;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.metrics.reporter.endpoint.EndpointModule;
import com.torronix.ratpack.metrics.reporter.graphite.GraphiteMetricsReporterModule;
import com.torronix.ratpack.metrics.reporter.prometheus.PrometheusModule;

public final class MetricsReporterModule extends BaseModule {

    @Override
    protected void configure() {
        install(new GraphiteMetricsReporterModule());
        install(new EndpointModule());
        install(new PrometheusModule());
    }

}
