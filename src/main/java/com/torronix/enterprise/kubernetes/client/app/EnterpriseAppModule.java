/*
 * Wires the enterprise app client into Guice: installs the Kubernetes and cluster request modules
 * the service depends on, and serves EnterpriseAppOperations with EnterpriseAppService.
 */
package com.torronix.enterprise.kubernetes.client.app;

import com.torronix.enterprise.kubernetes.client.KubernetesModule;
import com.torronix.enterprise.kubernetes.client.request.ClusterClientModule;
import com.torronix.guice.BaseModule;

public final class EnterpriseAppModule extends BaseModule {

    @Override
    protected void configure() {
        install(new KubernetesModule());
        install(new ClusterClientModule());
        bind(EnterpriseAppOperations.class).to(EnterpriseAppService.class);
    }

}
