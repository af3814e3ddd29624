/*
 * Binds RetryService and installs SupportModule, which binds the clock it reads for deadlines.
 */
package com.torronix.ratpack.retry;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.support.SupportModule;

public final class RetryModule extends BaseModule {

    @Override
    protected void configure() {
        install(new SupportModule());
        bind(RetryService.class);
    }

}
