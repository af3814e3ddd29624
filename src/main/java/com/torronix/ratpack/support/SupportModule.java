package com.torronix.ratpack.support;

import com.torronix.guice.BaseModule;

import java.time.Clock;

/**
 * Common support bindings: the clock every time-keeping part reads.
 */
public final class SupportModule extends BaseModule {

    @Override
    protected void configure() {
        bind(Clock.class).toInstance(Clock.systemUTC());
    }

}
