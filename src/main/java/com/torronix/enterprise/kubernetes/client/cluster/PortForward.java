/*
 * Wraps a client local port forward, building URIs from its loopback address and turning a checked
 * failure on close into an unchecked one.
 */
package com.torronix.enterprise.kubernetes.client.cluster;

import io.fabric8.kubernetes.client.LocalPortForward;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A port of the cluster forwarded to a local port until closed.
 */
public final class PortForward implements AutoCloseable {

    private final LocalPortForward forward;

    PortForward(LocalPortForward forward) {
        this.forward = forward;
    }

    public URI localUri() {
        return localUri("http");
    }

    URI localUri(String scheme) {
        try {
            return new URI(scheme, null, forward.getLocalAddress().getHostAddress(), forward.getLocalPort(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            forward.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
