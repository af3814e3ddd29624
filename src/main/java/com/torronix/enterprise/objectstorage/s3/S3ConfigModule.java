/*
 * Binds S3Config, S3UrlPreSignerConfig and S3EmbeddedConfig through ConfigBindings so they can be
 * injected.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.config.ConfigBindings;
import com.torronix.guice.BaseModule;

public class S3ConfigModule extends BaseModule {
    @Override
    protected void configure() {
        ConfigBindings.bind(binder(), S3Config.class);
        ConfigBindings.bind(binder(), S3UrlPreSignerConfig.class);
        ConfigBindings.bind(binder(), S3EmbeddedConfig.class);
    }
}
