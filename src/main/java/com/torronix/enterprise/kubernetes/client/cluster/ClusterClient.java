package com.torronix.enterprise.kubernetes.client.cluster;

import com.google.inject.Inject;
import com.torronix.enterprise.kubernetes.client.Encoding;
import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;

import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.ExecWatch;
import io.fabric8.kubernetes.client.dsl.PodResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.function.Consumer;

import ratpack.exec.Promise;
import ratpack.func.Function;

/**
 * Reaches into the cluster from outside: forwards ports of services and pods, and runs commands in containers.
 */
public class ClusterClient {

    private final KubernetesConfiguration configuration;
    private final KubernetesClient client;

    public ClusterClient(KubernetesClient client) {
        this(new KubernetesConfiguration(client.getNamespace()), client);
    }

    @Inject
    public ClusterClient(KubernetesConfiguration configuration, KubernetesClient client) {
        this.configuration = configuration;
        this.client = client;
    }

    public Optional<Service> findService(String name) {
        return Optional.ofNullable(client.services().inNamespace(configuration.getNamespace()).withName(name).get());
    }

    /**
     * The first pod of the metrics component.
     */
    public Optional<PodResource> findMetricsPod() {
        return client.pods().inNamespace(configuration.getNamespace())
            .withLabel("app.kubernetes.io/component", "metrics")
            .list().getItems().stream()
            .findFirst()
            .map(pod -> client.pods().inNamespace(configuration.getNamespace()).resource(pod));
    }

    /**
     * Forwards a local port (on the loopback address) to the service's port (on one of the pods it selects).
     */
    public PortForward portForward(Service service, ServicePort port) {
        return new PortForward(client.services()
            .inNamespace(configuration.getNamespace())
            .withName(service.getMetadata().getName())
            .portForward(port.getPort(), InetAddress.getLoopbackAddress(), 0));
    }

    /**
     * Forwards a local port (on the loopback address) to the container's port named as the scheme and makes the request against it; the port is
     * forwarded until the request's promise completes.
     */
    public <T> Promise<T> request(Pod pod, String container, String scheme, Function<URI, Promise<T>> request) {
        return Promise.flatten(() -> {
            PortForward forward = new PortForward(client.pods()
                .inNamespace(configuration.getNamespace())
                .resource(pod)
                .portForward(containerPort(pod, container, scheme), InetAddress.getLoopbackAddress(), 0));
            return request.apply(forward.localUri(scheme)).close(forward);
        });
    }

    /**
     * Runs the command with {@code sh -c} in the container, writing its output to {@code out}; blocks until it ends.
     * A failure, or an exit code other than 0 with what the command wrote to standard error, goes to {@code onFailure}.
     */
    public void exec(OutputStream out, PodResource pod, String container, String command, Consumer<Throwable> onFailure) {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            int exitCode = exec(pod, container, command, out, err);
            if (exitCode != 0) {
                onFailure.accept(new IllegalStateException("'" + command + "' exited with code " + exitCode + ": " + err.toString(Encoding.CHARSET)));
            }
        } catch (RuntimeException e) {
            onFailure.accept(e);
        }
    }

    /**
     * Runs the script with {@code sh -c} in the container, writing its output to the streams as it comes, and returns
     * its exit code.
     */
    public static int exec(PodResource pod, String container, String script, OutputStream stdOut, OutputStream stdErr) {
        try (ExecWatch watch = pod.inContainer(container).writingOutput(stdOut).writingError(stdErr).exec("sh", "-c", script)) {
            return watch.exitCode().join();
        }
    }

    private static int containerPort(Pod pod, String container, String portName) {
        return pod.getSpec().getContainers().stream()
            .filter(c -> c.getName().equals(container))
            .flatMap(c -> c.getPorts().stream())
            .filter(p -> portName.equals(p.getName()))
            .map(ContainerPort::getContainerPort)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Container " + container + " of pod " + pod.getMetadata().getName() + " has no port named " + portName));
    }
}
