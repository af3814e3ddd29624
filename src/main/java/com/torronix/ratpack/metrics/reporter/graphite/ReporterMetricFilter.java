package com.torronix.ratpack.metrics.reporter.graphite;

import com.codahale.metrics.MetricFilter;

import java.util.Set;

final class ReporterMetricFilter {

    private ReporterMetricFilter() {
    }

    /**
     * Passes a metric whose name contains one of the includes (any name when there are none) and none of the excludes.
     */
    static MetricFilter create(Set<String> includes, Set<String> excludes) {
        return (name, metric) -> (includes.isEmpty() || includes.stream().anyMatch(name::contains))
            && excludes.stream().noneMatch(name::contains);
    }

}
