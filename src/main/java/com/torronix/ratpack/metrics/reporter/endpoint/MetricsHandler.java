/*
 * Answers each request with the whole metric registry as a JSON body and status 200. Being a Guice
 * singleton, one instance and its serializer serve all requests.
 */
package com.torronix.ratpack.metrics.reporter.endpoint;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.handling.Context;
import ratpack.handling.Handler;

@Singleton
public final class MetricsHandler implements Handler {

    private final MetricRegistry registry;
    private final MetricsSerializer serializer;

    @Inject
    MetricsHandler(MetricRegistry registry, MetricsSerializer serializer) {
        this.registry = registry;
        this.serializer = serializer;
    }

    /**
     * Reads no path tokens, so nothing is filtered, and the registry object itself is handed to
     * the serializer.
     */
    @Override
    public void handle(Context ctx) {
        ctx.getResponse()
                .contentType("application/json")
                .status(200)
                .send(serializer.serialize(registry));
    }
}
