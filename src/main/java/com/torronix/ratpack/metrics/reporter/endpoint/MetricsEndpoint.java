/*
 * Serves the registry's metrics as JSON on a metrics path with an optional filter segment. Each
 * request filters the live metric map by name, copies the matching entries into a map sorted by
 * name, and passes that map to the shared serializer, which writes the response body.
 */
package com.torronix.ratpack.metrics.reporter.endpoint;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;

import java.util.Map;
import java.util.TreeMap;
import javax.annotation.Nullable;

import ratpack.handling.Chain;

final class MetricsEndpoint implements InternalInfoRoutes {

    private final MetricRegistry registry;
    private final MetricsSerializer serializer;

    @Inject
    MetricsEndpoint(MetricRegistry metricRegistry, MetricsSerializer serializer) {
        this.registry = metricRegistry;
        this.serializer = serializer;
    }

    public void addRoutes(Chain chain) {
        chain.get("metrics/:filter?", context -> {
            String filter = context.getAllPathTokens().get("filter");
            // Maps.filterKeys returns a live filtered view of the registry map, so the TreeMap
            // copy below is the snapshot that actually gets serialized.
            Map<String, Metric> metrics = Maps.filterKeys(registry.getMetrics(), filterFor(filter));
            // Copying into a TreeMap orders the JSON keys by metric name.
            TreeMap<String, Metric> sortedMetrics = new TreeMap<>(metrics);

            context
                .getResponse()
                .contentType("application/json")
                .status(200)
                .send(serializer.serialize(sortedMetrics));
        });
    }

    // Matches metric names containing any of the comma-separated filters; no token matches all.
    private static Predicate<String> filterFor(@Nullable String filterToken) {
        if (filterToken == null) {
            return Predicates.alwaysTrue();
        } else {
            // For example, "jvm,http" yields two filters, so "jvm.memory" and "http.requests" both
            // match while "db.pool" does not.
            String[] filters = filterToken.split(",");
            return name -> {
                for (String filter: filters) {
                    if (name.contains(filter)) {
                        return true;
                    }
                }
                return false;
            };
        }
    }

    @Override
    public void execute(Object chain) throws Exception {
        addRoutes((Chain) chain);
    }
}
