/*
 * Provides one Ratpack HttpClient, built with an empty spec so every setting keeps Ratpack's
 * default, and shared as a singleton within the injector.
 */
package com.torronix.ratpack.http.client;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.guice.BaseModule;

import ratpack.http.client.HttpClient;

/**
 * Binds a Ratpack {@link HttpClient} with default settings.
 */
public final class HttpClientModule extends BaseModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    HttpClient httpClient() throws Exception {
        return HttpClient.of(spec -> {
        });
    }
}
