/*
 * Holds the --kubeconfig and --namespace options and builds one fabric8 client from them on first
 * request; namespace() also triggers that build. The command closes the client when it ends.
 */
package com.torronix.enterprise.admincli;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import java.io.File;

import picocli.CommandLine.Option;

/**
 * Which cluster and namespace the commands work on, and the client for them.
 */
public final class KubernetesOptions implements AutoCloseable {

    private static final String DEFAULT_NAMESPACE = "default";

    @Option(names = "--kubeconfig", paramLabel = "<file>",
        description = "Kubeconfig file of the cluster (default: $KUBECONFIG or ~/.kube/config).")
    private File kubeconfig;

    @Option(names = {"-n", "--namespace"}, paramLabel = "<namespace>",
        description = "Namespace of the installation (default: the namespace of the kubeconfig's current context).")
    private String namespace;

    private KubernetesClient client;

    public String namespace() {
        return client().getNamespace();
    }

    public KubernetesClient client() {
        if (client == null) {
            // Without --kubeconfig, fabric8 auto-configures from the environment and the default
            // kubeconfig's current context.
            Config config = kubeconfig == null ? Config.autoConfigure(null) : Config.fromKubeconfig(kubeconfig);
            // Namespace precedence: the --namespace option, then the kubeconfig's namespace, then
            // default.
            if (namespace != null) {
                config.setNamespace(namespace);
            } else if (config.getNamespace() == null) {
                config.setNamespace(DEFAULT_NAMESPACE);
            }
            client = new KubernetesClientBuilder().withConfig(config).build();
        }
        return client;
    }

    @Override
    public void close() {
        // Only a client that was built is closed, so a command that never reached the cluster
        // creates none.
        if (client != null) {
            client.close();
        }
    }
}
