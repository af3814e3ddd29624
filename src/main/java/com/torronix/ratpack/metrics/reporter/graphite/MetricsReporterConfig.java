package com.torronix.ratpack.metrics.reporter.graphite;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.ConfigPath;

import java.util.Optional;
import java.util.Set;

import org.immutables.value.Value;

/**
 * The "metricsReporter" config section. Includes and excludes match metric names by substring; no includes means
 * every metric.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableMetricsReporterConfig.class)
@ConfigPath(path = "/metricsReporter")
public interface MetricsReporterConfig {

    Optional<String> host();

    @Value.Default
    default int port() {
        return 0;
    }

    @Value.Default
    default ReporterType type() {
        return ReporterType.PLAINTEXT;
    }

    @Value.Default
    default String prefix() {
        return "";
    }

    Set<String> includes();

    Set<String> excludes();

    enum ReporterType {
        /** Graphite's plaintext protocol over TCP. */
        PLAINTEXT,
        /** Graphite's pickle protocol over TCP. */
        PICKLE,
        /** StatsD lines over UDP. */
        STATSD
    }

}
