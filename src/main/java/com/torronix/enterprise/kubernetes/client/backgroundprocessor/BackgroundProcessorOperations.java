/*
 * Pod operations for the background processor, plus a check of whether it is deployed at all.
 */
package com.torronix.enterprise.kubernetes.client.backgroundprocessor;

import com.torronix.enterprise.kubernetes.client.pod.PodOperations;

public interface BackgroundProcessorOperations extends PodOperations {

    boolean isDeployed();
}
