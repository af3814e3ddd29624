/*
 * Builds an optional scheduled reporter that pushes the metric registry to a Graphite server, in
 * plaintext or pickle form, or to a StatsD server. Settings come from a feature whose enabled
 * check needs a host and a port. When the feature is disabled the provider yields an empty
 * Optional; otherwise the configured type picks the reporter. Both reporter kinds share the same
 * rate and duration units, the same include/exclude filter and the same name prefix.
 */
package com.torronix.ratpack.metrics.reporter.graphite;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.graphite.GraphiteSender;
import com.codahale.metrics.graphite.PickledGraphite;
import com.google.inject.Provides;
import com.torronix.guice.BaseModule;
import com.torronix.ratpack.buffer.ByteBufModule;
import com.torronix.ratpack.feature.FeatureBinder;
import com.torronix.ratpack.feature.FeatureModule;
import com.torronix.ratpack.metrics.MetricsModule;
import com.readytalk.metrics.StatsDReporter;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class GraphiteMetricsReporterModule extends BaseModule {
    @Override
    protected void configure() {
        install(new FeatureModule());
        install(new ByteBufModule());
        install(new MetricsModule());

        // The feature requires a non-blank host and a non-zero port.
        FeatureBinder.of(MetricsReporterFeature.class, binder(),
                s -> s.config()
                        .enabledWhen(c -> !c.host().orElse("").isBlank() && c.port() != 0)
        );
        bind(MetricsReporterService.class);
    }

    @Provides
    static Optional<ScheduledReporter> provideReporter(MetricsReporterFeature netflixMetricsFeature, MetricRegistry registry) {
        if (!netflixMetricsFeature.isEnabled()) {
            return Optional.empty();
        }
        // STATSD selects the StatsD reporter. Any other type, PICKLE included, takes the Graphite
        // path, where createGraphiteSender chooses the wire format.
        return Optional.of(netflixMetricsFeature.conf()
                .type() == MetricsReporterConfig.ReporterType.STATSD
                ? createStatsDReporter(netflixMetricsFeature.conf(), registry)
                : createGraphiteReporter(netflixMetricsFeature.conf(), registry));
    }

    private static ScheduledReporter createGraphiteReporter(MetricsReporterConfig reportingConfig, MetricRegistry registry) {
        // The filter is built from the configured includes and excludes, and the prefix is put in
        // front of each reported metric name.
        return GraphiteReporter.forRegistry(registry)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(ReporterMetricFilter.create(reportingConfig.includes(), reportingConfig.excludes()))
                .prefixedWith(reportingConfig.prefix())
                .build(createGraphiteSender(reportingConfig));
    }

    private static GraphiteSender createGraphiteSender(MetricsReporterConfig reportingConfig) {
        // PICKLE uses the pickle protocol sender and every other type uses plaintext;
        // host().orElseThrow throws NoSuchElementException when no host is configured.
        return reportingConfig.type() == MetricsReporterConfig.ReporterType.PICKLE
                ? new PickledGraphite(reportingConfig.host().orElseThrow(), reportingConfig.port())
                : new Graphite(reportingConfig.host().orElseThrow(), reportingConfig.port());
    }

    private static ScheduledReporter createStatsDReporter(MetricsReporterConfig reportingConfig, MetricRegistry registry) {
        // Rates per second and durations in milliseconds match the units used by the JSON
        // endpoint's serializer.
        return StatsDReporter.forRegistry(registry)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(ReporterMetricFilter.create(reportingConfig.includes(), reportingConfig.excludes()))
                .prefixedWith(reportingConfig.prefix())
                .build(reportingConfig.host().orElseThrow(), reportingConfig.port());
    }
}
