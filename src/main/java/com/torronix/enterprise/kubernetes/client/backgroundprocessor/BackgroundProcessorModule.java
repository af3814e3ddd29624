package com.torronix.enterprise.kubernetes.client.backgroundprocessor;

import com.torronix.enterprise.kubernetes.client.KubernetesModule;
import com.torronix.guice.BaseModule;

public class BackgroundProcessorModule extends BaseModule {

    @Override
    protected void configure() {
        install(new KubernetesModule());
        // Installs the Kubernetes module for the client and configuration the service injects.
        bind(BackgroundProcessorOperations.class).to(BackgroundProcessorService.class);
    }

}
