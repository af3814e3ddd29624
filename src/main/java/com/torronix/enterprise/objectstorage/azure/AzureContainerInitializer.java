/*
 * On service start, creates the container when the provider is configured and container creation
 * is enabled, then logs whether it was newly created or already present. Otherwise start does
 * nothing.
 */
package com.torronix.enterprise.objectstorage.azure;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.service.Service;
import ratpack.service.StartEvent;

@Singleton
final class AzureContainerInitializer implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(AzureContainerInitializer.class);

    private final AzureClientProvider clientProvider;

    @Inject
    AzureContainerInitializer(AzureClientProvider azureClientProvider) {
        this.clientProvider = azureClientProvider;
    }

    @Override
    public void onStart(StartEvent event) {
        // isConfigured is checked first, so the config of an unconfigured provider is never read.
        if (clientProvider.isConfigured() && clientProvider.config().isCreateContainer()) {
            Promise.toPromise(clientProvider.containerClient()
                    .createContainer()
                    .toFuture())
                .then(created -> LOG.info(created ? "Created container" : "Container already created"));
        }
    }
}
