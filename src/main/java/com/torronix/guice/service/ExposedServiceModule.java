package com.torronix.guice.service;

import com.torronix.guice.BaseModule;

/**
 * Installed by the modules whose {@link ExposedService}s other modules use. The services are bound by those modules
 * (and started and stopped by Ratpack as its services); this module adds no binding of its own.
 */
public final class ExposedServiceModule extends BaseModule {

    @Override
    protected void configure() {
    }

}
