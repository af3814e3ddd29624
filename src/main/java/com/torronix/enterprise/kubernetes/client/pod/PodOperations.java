package com.torronix.enterprise.kubernetes.client.pod;

import io.fabric8.kubernetes.api.model.Pod;

import java.net.URI;
import java.util.List;

import ratpack.exec.Promise;
import ratpack.func.Function;

/**
 * The pods of one component.
 */
public interface PodOperations {

    List<Pod> getPods();

    List<Pod> getReadyPods();

    /**
     * Makes the request against each ready pod, given the pod's local URI.
     */
    <T> Promise<List<Promise<T>>> requestReadyPods(Function<URI, Promise<T>> request);

    void annotatePodTemplate(String key, String value);
}
