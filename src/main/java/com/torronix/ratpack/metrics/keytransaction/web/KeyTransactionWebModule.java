package com.torronix.ratpack.metrics.keytransaction.web;

import com.torronix.guice.BaseModule;
import com.torronix.ratpack.metrics.keytransaction.KeyTransactionModule;
import com.torronix.ratpack.support.SupportModule;

/**
 * Bind to this to have key transactions supported by the web framework.
 */
public final class KeyTransactionWebModule extends BaseModule {

    @Override
    protected void configure() {
        install(new KeyTransactionModule());
        install(new SupportModule());

        // The decorator records the registered transactions once each request closes.
        bind(KeyTransactionDecorator.class);
    }

}
