/*
 * Binds ClusterClient for injection and installs KubernetesModule, which provides the client and
 * the namespace configuration that its injected constructor needs.
 */
package com.torronix.enterprise.kubernetes.client.request;

import com.torronix.enterprise.kubernetes.client.KubernetesModule;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.guice.BaseModule;

public final class ClusterClientModule extends BaseModule {

    @Override
    protected void configure() {
        install(new KubernetesModule());
        bind(ClusterClient.class);
    }
}
