package com.torronix.enterprise.kubernetes.client;

/**
 * Where the services look for the installation.
 */
public final class KubernetesConfiguration {

    private final String namespace;

    public KubernetesConfiguration(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
