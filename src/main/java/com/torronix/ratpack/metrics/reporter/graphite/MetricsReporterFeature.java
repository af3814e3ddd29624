package com.torronix.ratpack.metrics.reporter.graphite;

import com.torronix.ratpack.feature.Feature;

/**
 * Reporting to Graphite or StatsD, enabled when the config names a host and port.
 */
record MetricsReporterFeature(boolean isEnabled, MetricsReporterConfig conf) implements Feature<MetricsReporterConfig> {
}
