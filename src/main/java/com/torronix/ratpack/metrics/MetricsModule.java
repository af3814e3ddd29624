package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.torronix.guice.BaseModule;
import com.torronix.ratpack.metrics.core.MetricContributor;

/**
 * The application's one metric registry, and the set of contributors registered into it when the server starts.
 */
public final class MetricsModule extends BaseModule {

    @Override
    protected void configure() {
        bind(MetricRegistry.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), MetricContributor.class);
        bind(MetricContributorRegistration.class);
    }

}
