/*
 * Gives pod and deployment access for the background processor. It reuses the pod lookup,
 * readiness filter and request logic of AbstractPodService with its own component labels and
 * container name, and adds a check for whether its deployment exists.
 */
package com.torronix.enterprise.kubernetes.client.backgroundprocessor;

import com.google.inject.Inject;
import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;
import com.torronix.enterprise.kubernetes.client.component.Component;
import com.torronix.enterprise.kubernetes.client.component.EnterpriseComponent;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.pod.AbstractPodService;

import io.fabric8.kubernetes.client.KubernetesClient;

public class BackgroundProcessorService extends AbstractPodService implements BackgroundProcessorOperations {

    /**
     * Container whose ready flag decides which pods getReadyPods returns.
     */
    private static final String BACKGROUND_PROCESSOR_NAME = "gradle-enterprise-app-background-processor";

    public BackgroundProcessorService(KubernetesClient client, ClusterClient podRequestOperations) {
        super(client, podRequestOperations);
    }

    @Inject
    BackgroundProcessorService(KubernetesConfiguration configuration, KubernetesClient client, ClusterClient podRequestOperations) {
        super(configuration, client, podRequestOperations);
    }

    @Override
    protected Component component() {
        return EnterpriseComponent.ENTERPRISE_APP_BACKGROUND_PROCESSOR;
    }

    @Override
    protected String containerName() {
        return BACKGROUND_PROCESSOR_NAME;
    }

    @Override
    public boolean isDeployed() {
        // True when at least one deployment in the namespace carries the component's labels;
        // replica count and pod readiness are not considered, so a deployment scaled to zero still
        // counts.
        return client.apps().deployments()
            .inNamespace(configuration.getNamespace())
            .withLabelSelector(component().labelSelector())
            .resources()
            .findFirst()
            .isPresent();
    }

}
