package com.torronix.enterprise.kubernetes.client.identityprovider;

import com.torronix.enterprise.kubernetes.client.AbstractKubernetesService;
import com.torronix.enterprise.kubernetes.client.exception.PodNotFoundException;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.OutputStream;

/**
 * Disables the default identity provider by calling the app's local endpoint from inside its pod.
 */
public class IdentityProviderService extends AbstractKubernetesService {

    private static final String DISABLE_DEFAULT_COMMAND =
        "read -r CURRENT_TOKEN < \"$GEAPP_LOCAL_TOKEN__TOKEN_PATH\"; " +
        "curl -s -f -X POST -H \"X-Local-Token: $CURRENT_TOKEN\" http://localhost:8086/info/secure/disable-default-identity-provider";

    public IdentityProviderService(KubernetesClient client) {
        super(client);
    }

    /**
     * Returns the exit code of the call; its output goes to the streams.
     */
    public int disableDefault(OutputStream stdOut, OutputStream stdErr) {
        Pod pod = findPod().orElseThrow(() -> new PodNotFoundException(configuration.getNamespace()));
        return exec(pod, DISABLE_DEFAULT_COMMAND, stdOut, stdErr);
    }
}
