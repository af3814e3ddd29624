package com.torronix.ratpack.metrics.core;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import ratpack.exec.Operation;

/**
 * Something holding metrics. Every bound contributor is registered into the application's one {@link MetricRegistry}
 * when the server starts.
 */
public interface MetricContributor {

    /**
     * Adds this contributor's metrics to the registry when the returned operation runs. Contributors that register
     * their metrics themselves keep the default, which does nothing.
     */
    default Operation register(MetricRegistry metricRegistry) {
        return Operation.noop();
    }

    static void bind(Binder binder, Class<? extends MetricContributor> contributorClass) {
        Multibinder.newSetBinder(binder, MetricContributor.class).addBinding().to(contributorClass);
    }

}
