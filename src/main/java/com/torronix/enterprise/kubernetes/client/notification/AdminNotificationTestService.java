/*
 * Runs the admin notification test by executing a curl command inside a pod found in the
 * configured namespace, with the command's output written into the caller's streams.
 */
package com.torronix.enterprise.kubernetes.client.notification;

import com.google.inject.Inject;
import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;
import com.torronix.enterprise.kubernetes.client.AbstractKubernetesService;
import com.torronix.enterprise.kubernetes.client.exception.PodNotFoundException;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.OutputStream;

public class AdminNotificationTestService extends AbstractKubernetesService implements AdminNotificationTestRunner {

    /**
     * The local token is read from the file named by GEAPP_LOCAL_TOKEN__TOKEN_PATH in the
     * container and sent as X-Local-Token; -s silences curl's progress meter, so stdOut carries
     * the response body without it.
     */
    private static final String ADMIN_NOTIFICATION_COMMAND =
        "read -r CURRENT_TOKEN < \"$GEAPP_LOCAL_TOKEN__TOKEN_PATH\"; " +
        "curl -s -H \"X-Local-Token: $CURRENT_TOKEN\" http://localhost:8086/info/secure/admin-notification-test";

    public AdminNotificationTestService(KubernetesClient client) {
        super(client);
    }

    @Inject
    public AdminNotificationTestService(KubernetesConfiguration configuration, KubernetesClient client) {
        super(configuration, client);
    }

    @Override
    public int runTest(OutputStream stdOut, OutputStream stdErr) {
        // With no pod found, the test throws PodNotFoundException before anything is written to
        // the streams.
        Pod pod = findPod().orElseThrow(() -> new PodNotFoundException(configuration.getNamespace()));
        return exec(
            pod,
            ADMIN_NOTIFICATION_COMMAND,
            stdOut,
            stdErr
        );
    }

}
