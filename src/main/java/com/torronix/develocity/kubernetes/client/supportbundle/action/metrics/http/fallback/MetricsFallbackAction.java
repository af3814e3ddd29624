/*
 * Collects the metrics archive into the support bundle zip. It tries HTTP first and, if that fails
 * for any reason other than a read timeout, runs a tar script inside the metrics pod. collect is
 * the entry point and writes its own zip entry, so writeTo refuses to run. Each method stages the
 * download in a temp file and opens a zip entry only after the download succeeds, so a failed HTTP
 * attempt leaves nothing in the zip before the exec attempt. Each attempt returns an Either: a
 * Left holds the error, which collect logs with its stack trace, and a Right names the method that
 * worked.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.fallback;

import com.torronix.develocity.kubernetes.client.supportbundle.SupportBundleHttpClient;
import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction;
import com.torronix.develocity.kubernetes.client.supportbundle.ActionExecutionContext;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.java.functional.Either;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.cluster.PortForward;
import com.torronix.enterprise.kubernetes.client.installation.ApplicationType;
import com.torronix.enterprise.kubernetes.client.installation.Installation;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.client.dsl.PodResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;

import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.http.Status;
import ratpack.http.client.HttpClient;
import ratpack.http.client.HttpClientReadTimeoutException;
import ratpack.http.client.RequestSpec;

import static java.lang.String.format;
import static java.time.Duration.between;
import static java.time.ZonedDateTime.now;

public class MetricsFallbackAction implements SupportAction {
    private static final String uriPath = "/support-bundle/metrics.zip";
    private static final String serviceName = "gradle-metrics";
    /**
     * Built per instance because the read timeout comes from fetchMaxTime. The body cap is 1 GiB,
     * 1,073,741,824 bytes, which still fits in an int.
     */
    private final Action<RequestSpec> requestSpec;
    private final ClusterClient podOperation;
    private final SupportBundleHttpClient client;
    private final Duration fetchMaxTime;

    private enum DownloadMethod {HTTP, EXEC}

    /**
     * Mutable: switches to "metrics.tar" as soon as collectViaExec starts, even if that attempt
     * then fails, so getFileName reflects the last method tried.
     */
    private String fileName = "metrics.zip";

    public MetricsFallbackAction(ClusterClient podOperation, SupportBundleHttpClient client, Duration fetchMaxTime) {
        this.podOperation = podOperation;
        this.client = client;
        this.fetchMaxTime = fetchMaxTime;
        this.requestSpec = spec -> spec.get()
                .maxContentLength(StorageSize.ofGibibytes(1L).getBytesAsInt())
                .readTimeout(fetchMaxTime);
    }

    @Override
    public void writeTo(OutputStream out) {
        // collect writes its own zip entry, so the plain stream path is refused.
        throw new IllegalStateException("MetricsAction can't be used with stream directly");
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void collect(ActionExecutionContext context, ZipOutputStream output) throws IOException {
        ZonedDateTime startTime = now();

        // A zero or negative budget disables both methods. For example, PT0S logs the skip and
        // adds no entry.
        if (fetchMaxTime.isZero() || fetchMaxTime.isNegative()) {
            context.log("Skipping metrics download because fetch-metrics-max-time is set to 0");
            return;
        }

        Either<Throwable, DownloadMethod> resultHttp = collectViaHttp(context, output, startTime);
        if (resultHttp.isRight()) {
            return;
        }

        context.log(format("Error downloading file %s over http. duration: %s",
                "metrics.zip", between(startTime, now())));
        context.logStackTrace(ExceptionUtils.getStackTrace(resultHttp.getLeft()));

        // collectViaHttp wraps the download failure once, so the cause is whatever the download
        // threw. A Left from a missing service or port has no cause, maps to an empty Optional and
        // counts as no timeout, so exec is still tried.
        Boolean isReadTimeout = resultHttp.maybeLeft()
                .map(Throwable::getCause)
                .map(t -> t instanceof HttpClientReadTimeoutException)
                .orElse(false);

        // A read timeout means the time budget is already spent, so the exec fallback is skipped
        if (isReadTimeout) {
            context.log("Fallback not triggered, timeout reach with previous solution");
            return;
        }

        context.log(format("Fallback to metrics.tar download. duration: %s",
                between(startTime, now())));

        Either<Throwable, DownloadMethod> resultExec = collectViaExec(context, output, startTime);
        if (resultExec.isRight()) {
            return;
        }

        context.log(format("Error downloading file %s over exec. duration: %s",
                "metrics.tar", between(startTime, now())));
        // When both methods fail, collect still returns normally; the errors appear only in the
        // context log.
        context.logStackTrace(ExceptionUtils.getStackTrace(resultExec.getLeft()));
    }

    private Either<Throwable, DownloadMethod> collectViaHttp(ActionExecutionContext context, ZipOutputStream output, ZonedDateTime startTime) throws IOException {
        Optional<Service> maybeService = podOperation.findService(serviceName);
        // Returned as a Left rather than thrown, so collect can still fall back to exec.
        if (maybeService.isEmpty()) {
            return Either.left(new RuntimeException("Service " + serviceName + " not found"));
        }

        Optional<ServicePort> maybePort = maybeService.get().getSpec().getPorts().stream()
                .filter(p -> "support".equals(p.getName()))
                .findFirst();

        if (maybePort.isEmpty()) {
            return Either.left(new RuntimeException("Support port of " + serviceName + " service not found"));
        }

        String outputName = "metrics.zip";
        // Placeholder so the catch block has a path for deleteIfExists when the download throws
        // before a real temp file path is assigned.
        Path downloadedFilePath = Paths.get("not-existing-file");
        // Reported as started before the download, whereas collectViaExec reports only after its
        // command has run. On failure no fileCompleted follows.
        context.fileStarted(outputName);
        try (PortForward portForward = podOperation.portForward(maybeService.get(), maybePort.get())) {
            // fetchToFile closes the temp file before returning its path, and the port forward
            // closes when this block ends.
            downloadedFilePath = client.execute(httpClient -> fetchToFile(httpClient, portForward.localUri()));
        } catch (Exception e) {
            Files.deleteIfExists(downloadedFilePath);
            return Either.left(new RuntimeException("Error during http download", e));
        }

        try {
            output.putNextEntry(new ZipEntry(outputName));
            Files.copy(downloadedFilePath, output);
            // The time is measured from the start of collect, so it includes the lookup and
            // download, not only the copy.
            context.fileCompleted(outputName, between(startTime, now()).toMillis());
            return Either.right(DownloadMethod.HTTP);
        } catch (Exception e) {
            return Either.left(new RuntimeException("Error during copy after http download", e));
        } finally {
            // Runs on success and failure alike, so the entry is closed and the temp file removed
            // in every case. An IOException raised here propagates out of collect.
            output.closeEntry();
            Files.deleteIfExists(downloadedFilePath);
        }
    }

    private Promise<Path> fetchToFile(HttpClient client, URI baseUri) {
        URI uri = URI.create(baseUri + uriPath);
        return client.request(uri, requestSpec)
                .map(response -> {
                    Status status = response.getStatus();
                    if (status.is2xx()) {
                        // Each call creates a new temp file, and collectViaHttp deletes it after
                        // copying.
                        Path metricFilePath = Files.createTempFile("metrics", ".zip");
                        try (OutputStream outputStream = Files.newOutputStream(metricFilePath)) {
                            response.getBody().getInputStream().transferTo(outputStream);
                        }
                        return metricFilePath;
                    } else {
                        // Fails the promise. The catch in collectViaHttp turns this into a Left
                        // wrapping the thrown exception.
                        throw new IOException("Unexpected response from support bundle service " + uri + ": " + status);
                    }
                });
    }

    private Either<Throwable, DownloadMethod> collectViaExec(ActionExecutionContext context, ZipOutputStream output, ZonedDateTime startTime) throws IOException {
        String outputName = "metrics.tar";
        // Set before any lookup, so getFileName names the tar even when the pod or container is
        // missing.
        fileName = outputName;

        Optional<PodResource> maybePod = podOperation.findMetricsPod();

        if (maybePod.isEmpty()) {
            return Either.left(new RuntimeException("No pod found with label \"app.kubernetes.io/component: metrics\""));
        }

        // PodResource.get() retrieves the pod so its containers can be listed. Only a container
        // named gradle-metrics qualifies.
        Optional<Container> maybeContainer = maybePod.get().get().getSpec().getContainers().stream()
                .filter(container -> "gradle-metrics".equals(container.getName()))
                .findFirst();

        if (maybeContainer.isEmpty()) {
            return Either.left(new RuntimeException("No container found with name \"gradle-metrics\""));
        }

        String command = "/opt/gradle/support-bundle/metrics/statsd.tar.sh";

        // Created before exec so the command's output lands on disk, not directly in the zip.
        Path downloadedFilePath = Files.createTempFile("metrics", ".tar");

        try (OutputStream fileOutputStream = Files.newOutputStream(downloadedFilePath)) {
            // Failure text goes into the same temp file. When exec itself does not throw, that
            // text becomes part of the metrics.tar entry and the result is still a Right.
            Consumer<Throwable> onFailure = throwable -> SupportAction.writeFailure(throwable, SupportAction.failureWriter(fileOutputStream));
            podOperation.exec(fileOutputStream, maybePod.get(), maybeContainer.get().getName(), command, onFailure);
        } catch (Exception e) {
            // Only exceptions thrown by exec or by opening or closing the temp file reach here.
            Files.deleteIfExists(downloadedFilePath);
            return Either.left(new RuntimeException("Error during pod-exec", e));
        }

        context.fileStarted(outputName);
        try {
            output.putNextEntry(new ZipEntry(outputName));
            Files.copy(downloadedFilePath, output);
            context.fileCompleted(outputName, between(startTime, now()).toMillis());
            return Either.right(DownloadMethod.EXEC);
        } catch (Exception e) {
            return Either.left(new RuntimeException("Error during copy after pod-exec", e));
        } finally {
            // As in collectViaHttp, the entry is closed and the temp file removed whether or not
            // the copy succeeded.
            output.closeEntry();
            Files.deleteIfExists(downloadedFilePath);
        }
    }

    // Applies to Develocity 2023.4.x and 2024.1
    @Override
    public Boolean isSupported(Installation installation) {
        if (!installation.hasApplication(ApplicationType.DEVELOCITY)) {
            return false;
        }
        String version = installation.application(ApplicationType.DEVELOCITY).version();
        // Example: "2024.1" matches exactly, "2024.1.2" and "2024.2" give false, and "2023.4.3"
        // passes through the prefix check.
        if ("2024.1".equals(version)) {
            return true;
        }
        return version.startsWith("2023.4");
    }

    @Override
    public void reportProgress(ProgressSink sink) {
        // toMinutes truncates: a 90-second budget reports 1 minute, and a budget under 60 seconds
        // reports 0.
        sink.report(format("Collecting metrics - this can take up to %d minutes", fetchMaxTime.toMinutes()));
    }
}
