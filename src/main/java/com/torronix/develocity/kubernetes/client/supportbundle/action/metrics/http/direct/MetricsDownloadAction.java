/*
 * Downloads the metrics archive from the gradle-metrics service and streams it straight into the
 * bundle entry. writeTo finds the service, picks its port named "support", opens a port forward
 * and issues a GET for /support-bundle/metrics.zip through the shared HTTP client. A 2xx body is
 * copied to the output, and any other status fails with IOException. isSupported limits this
 * action to Develocity 2022.4 and 2023 releases before 2023.4.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.direct;

import com.torronix.develocity.kubernetes.client.supportbundle.SupportBundleHttpClient;
import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportBundleAction;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.kubernetes.client.installation.ApplicationType;
import com.torronix.enterprise.kubernetes.client.installation.Installation;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.cluster.PortForward;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.http.Status;
import ratpack.http.client.HttpClient;
import ratpack.http.client.RequestSpec;

public class MetricsDownloadAction extends SupportBundleAction {
    private static final String uriPath = "/support-bundle/metrics.zip";
    private static final String serviceName = "gradle-metrics";
    /**
     * Shared by every instance: the response body is capped at 1 MiB (1,048,576 bytes) and a read
     * may wait up to five minutes.
     */
    private static final Action<RequestSpec> requestSpec = spec -> spec.get()
            .maxContentLength(StorageSize.ofMebibytes(1L).getBytesAsInt())
            .readTimeout(Duration.of(5L, ChronoUnit.MINUTES));
    private final ClusterClient podOperations;
    private final SupportBundleHttpClient client;

    public MetricsDownloadAction(String outputPath, ClusterClient podRequestOperations, SupportBundleHttpClient client) {
        super(outputPath);
        this.podOperations = podRequestOperations;
        this.client = client;
    }

    @Override
    public void writeTo(OutputStream out) {
        // A missing service or support port fails the whole action with a RuntimeException, and no
        // other download method is tried.
        Service service = podOperations.findService(serviceName)
                .orElseThrow(() -> new RuntimeException("Service " + serviceName + " not found"));

        ServicePort port = service.getSpec().getPorts().stream()
                .filter(p -> "support".equals(p.getName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Support port of " + serviceName + " service not found"));

        // try-with-resources closes the forward as soon as execute returns.
        try (PortForward portForward = podOperations.portForward(service, port)) {
            client.execute(httpClient -> fetch(httpClient, portForward.localUri(), out));
        }
    }

    private static Promise<Object> fetch(HttpClient client, URI baseUri, OutputStream out) {
        URI uri = URI.create(baseUri + uriPath);
        return client.request(uri, requestSpec)
                .map(response -> {
                    Status status = response.getStatus();
                    if (status.is2xx()) {
                        // The body is streamed into out without an intermediate file, and the
                        // mapped value is the number of bytes copied.
                        return response.getBody().getInputStream().transferTo(out);
                    } else {
                        // Thrown inside the promise mapping, so the failure surfaces through
                        // client.execute in writeTo.
                        throw new IOException("Unexpected response from support bundle service " + uri + ": " + status);
                    }
                });
    }

    // Applies to Develocity 2022.4 and to 2023.x releases before 2023.4
    @Override
    public Boolean isSupported(Installation installation) {
        if (!installation.hasApplication(ApplicationType.DEVELOCITY)) {
            return false;
        }
        String version = installation.application(ApplicationType.DEVELOCITY).version();
        // This check must come before the "2023." prefix check, or 2023.4 releases would pass.
        // Example: "2023.4.1" gives false here, "2023.3" gives true below, "2022.4.2" is accepted
        // by the last check, and "2022.3" or "2024.1" give false.
        if (version.startsWith("2023.4")) {
            return false;
        }
        if (version.startsWith("2023.")) {
            return true;
        }
        return version.startsWith("2022.4");
    }

    @Override
    public void reportProgress(ProgressSink sink) {
        sink.report("Collecting metrics - this can take up to 15 minutes");
    }
}
