/*
 * Serves the shared Dropwizard metric registry as a Prometheus scrape target. At construction, a
 * private collector registry wraps it with DropwizardExports. Each GET then renders the samples of
 * that moment in text format 0.0.4.
 */
package com.torronix.ratpack.metrics.reporter.prometheus;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.StringWriter;

import ratpack.handling.Chain;

/**
 * The metric registry in Prometheus text format, at "prometheus".
 */
final class PrometheusEndpoint implements InternalInfoRoutes {

    /**
     * This is its own instance, not CollectorRegistry.defaultRegistry, so the output holds only
     * the exports registered here.
     */
    private final CollectorRegistry collectorRegistry = new CollectorRegistry();

    @Inject
    PrometheusEndpoint(MetricRegistry metricRegistry) {
        collectorRegistry.register(new DropwizardExports(metricRegistry));
    }

    /**
     * The argument is cast to a Ratpack Chain; ExampleServer passes its "internal" prefix chain,
     * so the route answers at /internal/prometheus.
     */
    @Override
    public void execute(Object chain) throws Exception {
        ((Chain) chain).get("prometheus", context -> {
            StringWriter text = new StringWriter();
            // Samples are collected anew per request, so each scrape sees current values.
            TextFormat.write004(text, collectorRegistry.metricFamilySamples());
            context.getResponse().send(TextFormat.CONTENT_TYPE_004, text.toString());
        });
    }

}
