package com.torronix.ratpack.metrics.reporter.prometheus;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;
import com.torronix.ratpack.metrics.MetricsModule2;

public final class PrometheusModule extends BaseModule {

    @Override
    protected void configure() {
        install(new MetricsModule2());
        InternalInfoRoutes.register(binder(), PrometheusEndpoint.class);
    }

}
