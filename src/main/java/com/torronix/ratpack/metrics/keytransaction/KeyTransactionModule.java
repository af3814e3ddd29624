/*
 * Installs the support and metrics modules and binds the key transaction registry both as a metric
 * contributor and as the recorder, so recorded durations land in the registry's metrics. Declaring
 * the set binder lets the registry be injected with an empty set when no enum has called
 * bindTypes.
 */
package com.torronix.ratpack.metrics.keytransaction;

import com.google.inject.multibindings.Multibinder;
import com.torronix.guice.BaseModule;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.MetricsModule;
import com.torronix.ratpack.support.SupportModule;

/**
 * Bind to this to have key transactions supported throughout the application.
 */
public final class KeyTransactionModule extends BaseModule {

    @Override
    protected void configure() {
        install(new SupportModule());
        install(new MetricsModule());

        MetricContributor.bind(binder(), KeyTransactionRegistry.class);
        bind(KeyTransactionRecorder.class).to(KeyTransactionRegistry.class);

        bind(KeyTransactionInitializer.class);

        Multibinder.newSetBinder(binder(), KeyTransaction.class);
    }

}
