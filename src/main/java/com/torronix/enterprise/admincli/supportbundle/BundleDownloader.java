/*
 * Asks a remote service to build a support bundle, waits until it is ready, then saves it to a
 * file. requestBundle runs three HTTP steps in order against one URI built from the base address
 * and the request id. triggerGeneration sends a POST that starts generation, pollUntilReady
 * repeats GETs and passes each body that is not yet final to the ProgressSink through
 * reportProgress, and downloadBundle streams the final GET body to the destination path. Every
 * request uses a new HttpClient with a ten-second timeout, and fetch throws on any status other
 * than 200, 201 or 202.
 */
package com.torronix.enterprise.admincli.supportbundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;
import com.torronix.enterprise.cli.Console;
import com.torronix.ratpack.json.JsonMappers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ratpack.http.HttpUrlBuilder;
import ratpack.util.Exceptions;

class BundleDownloader {
    /**
     * Upper bound on total polling, measured with the injected clock from when pollUntilReady
     * starts.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofHours(12);
    private static final ObjectMapper objectMapper = JsonMappers.defaultMapper();

    private final Console console;
    private final ProgressSink progressSink;
    private final Clock clock;

    BundleDownloader(ProgressSink progressSink, Console console, Clock clock) {
        this.progressSink = progressSink;
        this.console = console;
        this.clock = clock;
    }

    /**
     * Holds everything one bundle request needs; the Optional instants, both durations and the
     * flag become query parameters of the trigger POST, and destination receives the downloaded
     * zip.
     */
    record BundleRequest(URI uri, Path destination, String requestId,
                         Optional<Instant> since, Optional<Instant> until,
                         Duration logsFetchMaxTime, Duration metricsFetchMaxTime, boolean includeProxyAccessLog) {

    }

    void requestBundle(final BundleRequest params) {
        URI uri = params.uri().resolve("/gradle-enterprise/support-bundle/" + params.requestId());
        // Absent instants are dropped and the remaining values become strings through toString, so
        // with neither instant set and 30-minute limits the map holds logsFetchMaxTime=PT30M,
        // metricsFetchMaxTime=PT30M and includeProxyAccessLog=false.
        Map<String, String> queryParameters = Map.of(
                        "since", params.since(),
                        "until", params.until(),
                        "logsFetchMaxTime", Optional.of(params.logsFetchMaxTime()),
                        "metricsFetchMaxTime", Optional.of(params.metricsFetchMaxTime()),
                        "includeProxyAccessLog", Optional.of(params.includeProxyAccessLog())
                ).entrySet()
                .stream()
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get().toString()));
        HttpResponse<String> generateResponse;
        try {
            generateResponse = triggerGeneration(uri, queryParameters);
            // Only 200 is accepted from the trigger; any other status fails with the response body
            // in the message.
            if (generateResponse.statusCode() != 200) {
              throw new RuntimeException("Failed to trigger support bundle generation: " + generateResponse.body());
            }

            HttpResponse<String> pollResponse = pollUntilReady(uri, progressSink);
            // pollUntilReady returns either on 200 or when its loop ends on a 201, so both count
            // as ready here.
            if (!List.of(200, 201).contains(pollResponse.statusCode())) {
                throw new RuntimeException("Failed to poll for support bundle generation: " + pollResponse.body());
            }

            HttpResponse<Path> download = downloadBundle(uri, params.destination());
            if (download.statusCode() != 200) {
                throw new RuntimeException("Failed to poll for support bundle generation: " + download.body());
            }

            console.println("Support bundle was successfully downloaded");
        } catch (Exception e) {
            console.println("Failed to generate support bundle: " + e.getMessage());
            throw Exceptions.uncheck(e);
        }
    }

    private static HttpResponse<Path> downloadBundle(URI bundleUri, Path supportBundleFile) throws IOException, InterruptedException {
        // ofFile writes the response body into supportBundleFile, creating the file if needed;
        // fetch still throws for statuses outside 200, 201 and 202.
        return fetch(bundleUri, HttpResponse.BodyHandlers.ofFile(supportBundleFile));
    }

    private HttpResponse<String> pollUntilReady(URI bundleUri, ProgressSink progressSink) throws IOException, InterruptedException {
        HttpResponse<String> generationResponse;
        // The deadline is fixed once before the first request: if polling starts at time t, the
        // first response that is not ready and is seen after t plus 12 hours throws.
        Instant timeLimit = clock.instant().plus(POLL_TIMEOUT);
        do {
            generationResponse = fetch(bundleUri, HttpResponse.BodyHandlers.ofString());
            // 200 means the bundle is ready, and that body is not passed to reportProgress.
            if (generationResponse.statusCode() == 200) {
                return generationResponse;
            }

            // Bodies that are not ready (202, or 201) are reported before the timeout check, so
            // the latest progress is shown even when the next step throws.
            reportProgress(progressSink, generationResponse.body());

            if (clock.instant().isAfter(timeLimit)) {
                // Line separators are stripped from the last body so the timeout message stays on
                // one line.
                throw new RuntimeException("Timed out waiting for support bundle to be generated: " + generationResponse.body().replace(System.lineSeparator(), ""));
            }
            TimeUnit.SECONDS.sleep(2);
        } while (generationResponse.statusCode() == 202);

        return generationResponse; // will stop the loop on non-retryable response code
    }

    private void reportProgress(ProgressSink progressSink, String responseBody) throws JsonProcessingException {
        // A blank body means no progress data yet. A ProgressReporter sink drops the repeated
        // header, but a dot is printed on every such poll.
        if (responseBody.isBlank()) {
            progressSink.reportHeader("Preparing support bundle collection...");
            console.println(".");
        } else {
            ProgressResponse progressResponse = objectMapper.readValue(responseBody, ProgressResponse.class);
            // Zero is read as "not sent", because a missing JSON field leaves the int at 0. The
            // total is set before the current number, so setCurrentAction checks against the new
            // total.
            if (progressResponse.totalActions != 0) {
                progressSink.setTotalActions(progressResponse.totalActions);
            }
            if (progressResponse.currentAction != 0) {
                progressSink.setCurrentAction(progressResponse.currentAction);
            }
            progressSink.reportHeader(progressResponse.header());
            progressSink.reportDetails(progressResponse.details());
        }
    }

    /**
     * ignoreUnknown lets the response carry extra fields without failing the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record ProgressResponse(int totalActions, int currentAction, String header, String details) {}

    private static HttpResponse<String> triggerGeneration(URI uri, Map<String, String> queryParameters) throws IOException, InterruptedException {
        URI uriWithQueryParams = HttpUrlBuilder.base(uri)
                .params(queryParameters)
                .build();
        // The POST sends the settings only as query parameters with an empty body. The User-Agent
        // is develocityctl-container when ENTERPRISE_CLI_DOCKER_CONTAINER equals "true" and
        // develocityctl-jar otherwise.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uriWithQueryParams)
                .header("User-Agent",
                        Boolean.TRUE.toString().equals(System.getenv("ENTERPRISE_CLI_DOCKER_CONTAINER")) ? "develocityctl-container" : "develocityctl-jar")
                .POST(HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.of(10, ChronoUnit.SECONDS))
                .build();
        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    private static <T> HttpResponse<T> fetch(URI uri, HttpResponse.BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(uri)
            .GET()
            .timeout(Duration.of(10, ChronoUnit.SECONDS))
            .build();
        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            HttpResponse<T> response = httpClient.send(request, bodyHandler);

            // 202 is allowed so that polling can continue, and 201 passes through to the caller;
            // anything else, e.g. 404 or 500, throws. For a file body handler, the message shows
            // the Path and not the content.
            if (!List.of(200, 201, 202).contains(response.statusCode())) {
                throw new RuntimeException(
                    "Received unexpected status code "
                        + response.statusCode()
                        + " while polling for generated bundle. Body: "
                        + response.body()
                );
            }

            return response;
        }
    }
}
