package com.torronix.enterprise.kubernetes.client.lifecycle;

import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;
import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppService;
import com.torronix.enterprise.kubernetes.client.backgroundprocessor.BackgroundProcessorService;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;

import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.time.Instant;

/**
 * Stops, starts and restarts the installation's components: stop scales every deployment in the namespace to zero,
 * start scales them to one, restart changes the pod templates of the app and (if deployed) the background processor
 * so that Kubernetes rolls out new pods.
 */
public class LifecycleService {

    static final String RESTARTED_AT_ANNOTATION = "kubectl.kubernetes.io/restartedAt";

    private final KubernetesConfiguration configuration;
    private final KubernetesClient client;
    private final EnterpriseAppService app;
    private final BackgroundProcessorService backgroundProcessor;

    public LifecycleService(KubernetesClient client, ClusterClient clusterClient) {
        this.configuration = new KubernetesConfiguration(client.getNamespace());
        this.client = client;
        this.app = new EnterpriseAppService(client, clusterClient);
        this.backgroundProcessor = new BackgroundProcessorService(client, clusterClient);
    }

    public void start() {
        scaleAll(1);
    }

    public void stop() {
        scaleAll(0);
    }

    public void restart() {
        String now = Instant.now().toString();
        app.annotatePodTemplate(RESTARTED_AT_ANNOTATION, now);
        if (backgroundProcessor.isDeployed()) {
            backgroundProcessor.annotatePodTemplate(RESTARTED_AT_ANNOTATION, now);
        }
    }

    private void scaleAll(int replicas) {
        client.apps().deployments()
            .inNamespace(configuration.getNamespace())
            .resources()
            .forEach(deployment -> deployment.edit(DeploymentBuilder.class, d -> d.editSpec()
                .withReplicas(replicas)
                .endSpec()));
    }
}
