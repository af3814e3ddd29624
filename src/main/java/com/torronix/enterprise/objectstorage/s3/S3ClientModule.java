/*
 * Guice module for the S3 client code. It installs the modules this code depends on and registers
 * both S3 metric classes as metric contributors. It also binds S3ClientFactory so it can be
 * injected.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.config.ConfigModule;
import com.torronix.enterprise.objectstorage.ObjectStorageModule;
import com.torronix.guice.BaseModule;
import com.torronix.guice.service.ExposedServiceModule;
import com.torronix.ratpack.core.CoreModule;
import com.torronix.ratpack.exec.module.ExecModule;
import com.torronix.ratpack.metrics.MetricsModule;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.retry.RetryModule;
import com.torronix.ratpack.support.SupportModule;

public class S3ClientModule extends BaseModule {

    @Override
    protected void configure() {
        install(new ExposedServiceModule());
        install(new ConfigModule());
        install(new MetricsModule());
        install(new SupportModule());
        install(new RetryModule());
        install(new CoreModule());
        install(new ObjectStorageModule());
        install(new ExecModule());

        // Both classes are bound as contributors, so each can add its own metrics to the registry.
        MetricContributor.bind(binder(), S3MetricsPublisher.class);
        MetricContributor.bind(binder(), S3Metrics.class);

        bind(S3ClientFactory.class);
    }
}
