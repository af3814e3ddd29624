package com.torronix.enterprise.kubernetes.client.component;

/**
 * A part of the installation, found by the labels of its deployments and pods.
 */
public interface Component {

    String labelSelector();
}
