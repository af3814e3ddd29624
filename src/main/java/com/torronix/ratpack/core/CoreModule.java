/*
 * Installs the support and buffer modules; BaseModule's class-based equality lets other modules
 * install them again without duplicate bindings.
 */
package com.torronix.ratpack.core;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.buffer.ByteBufModule;
import com.torronix.ratpack.support.SupportModule;

/**
 * The clock and the buffer allocator.
 */
public final class CoreModule extends BaseModule {

    @Override
    protected void configure() {
        install(new SupportModule());
        install(new ByteBufModule());
    }

}
