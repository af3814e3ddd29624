package com.torronix.ratpack.health.provider;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collection;

import ratpack.health.HealthCheck;

/**
 * Health checks served by the health route. A failing check of a non-critical provider is shown, but leaves the
 * server healthy.
 */
public interface HealthCheckProvider {

    Collection<HealthCheck> healthChecks();

    default boolean isCritical() {
        return true;
    }

    static void bind(Binder binder, Class<? extends HealthCheckProvider> providerClass) {
        Multibinder.newSetBinder(binder, HealthCheckProvider.class).addBinding().to(providerClass);
    }

}
