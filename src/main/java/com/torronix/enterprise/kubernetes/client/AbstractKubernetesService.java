package com.torronix.enterprise.kubernetes.client;

import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.component.Component;
import com.torronix.enterprise.kubernetes.client.component.EnterpriseComponent;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Optional;

/**
 * Base of the services that work on the installation in the configured namespace. Unless a subclass says otherwise,
 * they work on the app's pods and its container.
 */
public abstract class AbstractKubernetesService {

    private static final String APP_CONTAINER_NAME = "gradle-enterprise-app";

    protected final KubernetesConfiguration configuration;
    protected final KubernetesClient client;

    protected AbstractKubernetesService(KubernetesClient client) {
        this(new KubernetesConfiguration(client.getNamespace()), client);
    }

    protected AbstractKubernetesService(KubernetesConfiguration configuration, KubernetesClient client) {
        this.configuration = configuration;
        this.client = client;
    }

    protected Component component() {
        return EnterpriseComponent.ENTERPRISE_APP;
    }

    protected String containerName() {
        return APP_CONTAINER_NAME;
    }

    protected Optional<Pod> findPod() {
        return client.pods()
            .inNamespace(configuration.getNamespace())
            .withLabelSelector(component().labelSelector())
            .list()
            .getItems()
            .stream()
            .findFirst();
    }

    /**
     * Runs the script with {@code sh -c} in the pod's container, writing its output to the streams as it comes, and
     * returns its exit code.
     */
    protected int exec(Pod pod, String script, OutputStream stdOut, OutputStream stdErr) {
        return ClusterClient.exec(client.pods().inNamespace(configuration.getNamespace()).resource(pod), containerName(), script, stdOut, stdErr);
    }

    /**
     * The token the app accepts from local callers, read from the file the container's environment names.
     */
    protected String getLocalToken(Pod pod) {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        exec(pod, "cat \"$GEAPP_LOCAL_TOKEN__TOKEN_PATH\"", token, OutputStream.nullOutputStream());
        return token.toString(Encoding.CHARSET).trim();
    }
}
