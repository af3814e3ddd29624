/*
 * Ties the optional reporter from GraphiteMetricsReporterModule to the server's lifecycle: onStart
 * schedules it and onStop stops it. A disabled feature provides an empty Optional, and then both
 * hooks do nothing.
 */
package com.torronix.ratpack.metrics.reporter.graphite;

import com.codahale.metrics.ScheduledReporter;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import ratpack.service.Service;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

/**
 * Runs the reporter, if the feature is enabled, while the server runs; stopping sends a last report.
 */
@Singleton
final class MetricsReporterService implements Service {

    /**
     * start(period, unit) uses this value as both the first delay and the interval, so the first
     * report goes out 10 seconds after start and then every 10 seconds.
     */
    static final long REPORT_PERIOD_SECONDS = 10;

    private final Optional<ScheduledReporter> reporter;

    @Inject
    MetricsReporterService(Optional<ScheduledReporter> reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onStart(StartEvent event) {
        reporter.ifPresent(r -> r.start(REPORT_PERIOD_SECONDS, TimeUnit.SECONDS));
    }

    @Override
    public void onStop(StopEvent event) {
        reporter.ifPresent(ScheduledReporter::stop);
    }

}
