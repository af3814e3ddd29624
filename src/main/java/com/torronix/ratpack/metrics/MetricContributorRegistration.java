/*
 * Ratpack start-up hook that gives the shared metric registry to each contributor in the Guice set
 * declared by MetricsModule. The registry and the set are injected once and never replaced. A
 * contributor keeping the default register returns a no-op operation, and an empty set registers
 * nothing.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.torronix.ratpack.exec.Operations;
import com.torronix.ratpack.metrics.core.MetricContributor;

import java.util.Set;

import ratpack.service.Service;
import ratpack.service.StartEvent;

/**
 * Registers every bound contributor into the registry when the server starts; a failing registration fails the start.
 */
final class MetricContributorRegistration implements Service {

    private final MetricRegistry metricRegistry;
    private final Set<MetricContributor> contributors;

    @Inject
    MetricContributorRegistration(MetricRegistry metricRegistry, Set<MetricContributor> contributors) {
        this.metricRegistry = metricRegistry;
        this.contributors = contributors;
    }

    @Override
    public void onStart(StartEvent event) {
        Operations.all(contributors, contributor -> contributor.register(metricRegistry)).then();
    }

}
