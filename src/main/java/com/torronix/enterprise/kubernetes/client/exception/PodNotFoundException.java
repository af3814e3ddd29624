/*
 * Reports that no matching pod exists, naming the namespace that was searched in its message.
 */
package com.torronix.enterprise.kubernetes.client.exception;

public class PodNotFoundException extends RuntimeException {

    public PodNotFoundException(String namespace) {
        super("No pod found in namespace '" + namespace + "'");
    }
}
