package com.torronix.enterprise.config;

import com.torronix.guice.BaseModule;

/**
 * Installed by the modules that read config sections. The sections are read through {@link ConfigBindings} from
 * Ratpack's {@code ServerConfig}, which the server binds; this module adds no binding of its own.
 */
public final class ConfigModule extends BaseModule {

    @Override
    protected void configure() {
    }

}
