/*
 * Installs the metrics module and binds the request timer both as itself and as a metric
 * contributor; its singleton scope makes both uses share one instance.
 */
package com.torronix.ratpack.metrics.request;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.MetricsModule;

public final class RequestTimingModule extends BaseModule {

    @Override
    protected void configure() {
        install(new MetricsModule());

        bind(RequestTimer.class);
        MetricContributor.bind(binder(), RequestTimer.class);
    }

}
