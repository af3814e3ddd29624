package com.torronix.develocity.kubernetes.client.supportbundle;

import com.torronix.ratpack.exec.harness.ExecHarnessSupport;
import com.torronix.ratpack.http.client.HttpClientModule;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.http.client.HttpClient;

/**
 * Makes the actions' HTTP requests with a Ratpack {@link HttpClient}, blocking for the result.
 */
public final class SupportBundleHttpClient {

    public <T> T execute(Function<HttpClient, Promise<T>> request) {
        return ExecHarnessSupport.yieldWith(new HttpClientModule(), HttpClient.class, request);
    }
}
