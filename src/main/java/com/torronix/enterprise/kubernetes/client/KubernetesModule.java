package com.torronix.enterprise.kubernetes.client;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.guice.BaseModule;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

/**
 * Binds a client configured the usual way (the {@code kubeconfig} system property, {@code KUBECONFIG},
 * {@code ~/.kube/config} or the pod's service account) and the namespace it is configured for.
 */
public final class KubernetesModule extends BaseModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    KubernetesClient kubernetesClient() {
        return new KubernetesClientBuilder().build();
    }

    @Provides
    @Singleton
    KubernetesConfiguration kubernetesConfiguration(KubernetesClient client) {
        return new KubernetesConfiguration(client.getNamespace());
    }
}
