/*
 * Base for services tied to one enterprise component. Subclasses supply the component, whose label
 * selector limits every pod and deployment query within the configured namespace, and the
 * container name that decides readiness and where requests are sent. getPods feeds getReadyPods,
 * which feeds requestReadyPods, where each ready pod is reached through the shared ClusterClient.
 */
package com.torronix.enterprise.kubernetes.client.pod;

import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;
import com.torronix.enterprise.kubernetes.client.AbstractKubernetesService;
import com.torronix.enterprise.kubernetes.client.component.Component;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.net.URI;
import java.util.List;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;
import ratpack.func.Function;

public abstract class AbstractPodService extends AbstractKubernetesService implements PodOperations {

    protected static final String HTTP_SCHEME = "http";

    protected final ClusterClient podRequestOperations;

    protected AbstractPodService(KubernetesClient client, ClusterClient podRequestOperations) {
        super(client);
        this.podRequestOperations = podRequestOperations;
    }

    protected AbstractPodService(KubernetesConfiguration configuration, KubernetesClient client, ClusterClient podRequestOperations) {
        super(configuration, client);
        this.podRequestOperations = podRequestOperations;
    }

    protected abstract Component component();

    protected abstract String containerName();

    @Override
    public List<Pod> getPods() {
        PodList podList = client.pods()
            .inNamespace(configuration.getNamespace())
            .withLabelSelector(component().labelSelector())
            .list();
        return podList.getItems();
    }

    @Override
    public List<Pod> getReadyPods() {
        // A pod is kept only if its status lists a container named containerName() whose ready
        // flag is true; pods without that container are dropped. For example, a pod whose named
        // container is ready while another container in it is not still passes.
        return getPods().stream()
            .filter(pod ->
                // get status of the desired container
                pod.getStatus().getContainerStatuses()
                    .stream()
                    .filter(containerStatus -> containerStatus.getName().equals(containerName()))
                    // check if it is ready
                    .findFirst().map(ContainerStatus::getReady).orElse(false)
            ).toList();
    }

    @Override
    public <T> Promise<List<Promise<T>>> requestReadyPods(Function<URI, Promise<T>> request) {
        // Blocking.get moves the Kubernetes list call off the compute thread. The inner promises,
        // one per ready pod, are returned unstarted, so the caller decides how to run and combine
        // them; when no pod is ready the list is empty.
        return Blocking.get(this::getReadyPods)
            .map(pods -> pods.stream()
                .map(pod -> podRequestOperations.request(pod, containerName(), HTTP_SCHEME, request))
                .toList()
            );
    }

    @Override
    public void annotatePodTemplate(String key, String value) {
        // Edits the pod template of the first matching deployment, so Kubernetes rolls out new
        // pods carrying the annotation; when no deployment matches, orElseThrow raises
        // NoSuchElementException.
        client.apps().deployments()
            .inNamespace(configuration.getNamespace())
            .withLabelSelector(component().labelSelector())
            .resources()
            .findFirst()
            .orElseThrow()
            .edit(DeploymentBuilder.class, d -> d.editSpec()
                .editTemplate()
                .editMetadata()
                .addToAnnotations(key, value)
                .endMetadata()
                .endTemplate()
                .endSpec()
            );
    }

}
