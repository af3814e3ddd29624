// Part of the Kubernetes stand-in: local stand-ins of the in-cluster services the support-bundle command reaches through
// port-forward. The operator (service gradle-enterprise-operator, port 8085) generates a bundle of the cluster's state,
// one action per progress poll, and serves it as a zip with its generation log. The metrics service (gradle-metrics,
// port "support") serves the metrics pod's data as /support-bundle/metrics.zip; the pod's export script (run by exec)
// writes the same data as a tar.
package com.torronix.stubs.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SupportBundleServices implements AutoCloseable {

    static final int OPERATOR_PORT = 8085;
    static final int METRICS_SUPPORT_PORT = 8081;

    private final KubernetesClient client;
    private final Path metricsData;
    private final HttpServer operator;
    private final HttpServer metrics;
    private final Map<String, Generation> generations = new ConcurrentHashMap<>();

    /**
     * {@code podRoot} is the pods' file system: the metrics pod keeps its data in /opt/gradle/data/metrics and its
     * export script in /opt/gradle/support-bundle/metrics/statsd.tar.sh.
     */
    SupportBundleServices(KubernetesClient client, Path podRoot) throws IOException {
        this.client = client;
        metricsData = Files.createDirectories(podRoot.resolve("opt/gradle/data/metrics"));
        Files.writeString(metricsData.resolve("statsd.txt"), Stream.of("requests.count 42", "build.scans.received 7")
            .map(line -> line + " " + Instant.now().getEpochSecond() + "\n").collect(Collectors.joining()));
        Path script = Files.createDirectories(podRoot.resolve("opt/gradle/support-bundle/metrics")).resolve("statsd.tar.sh");
        Files.writeString(script, "#!/bin/sh\nexec tar -C \"$(dirname \"$0\")/../../data/metrics\" -cf - .\n");
        script.toFile().setExecutable(true);

        operator = server();
        operator.createContext("/gradle-enterprise/support-bundle/", this::operator);
        operator.start();
        metrics = server();
        metrics.createContext("/support-bundle/metrics.zip", exchange -> {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(metricsData)) {
                files = walk.filter(Files::isRegularFile).toList();
            }
            ZipBuilder zip = new ZipBuilder();
            for (Path file : files) {
                zip.add(metricsData.relativize(file).toString(), Files.readAllBytes(file));
            }
            respond(exchange, 200, zip.bytes());
        });
        metrics.start();
    }

    int operatorPort() {
        return operator.getAddress().getPort();
    }

    int metricsPort() {
        return metrics.getAddress().getPort();
    }

    @Override
    public void close() {
        operator.stop(0);
        metrics.stop(0);
    }

    // POST starts a generation; GET runs its next action and answers 202 with the progress, or 200 with the bundle
    // once every action has run.
    private void operator(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/gradle-enterprise/support-bundle/".length());
        if (exchange.getRequestMethod().equals("POST")) {
            generations.put(id, new Generation(exchange.getRequestURI().getQuery()));
            respond(exchange, 200, new byte[0]);
            return;
        }
        Generation generation = generations.get(id);
        if (generation == null) {
            respond(exchange, 404, ("No support bundle " + id).getBytes(StandardCharsets.UTF_8));
        } else {
            synchronized (generation) {
                if (generation.done < Generation.ACTIONS.size()) {
                    String progress = generation.runNext();
                    respond(exchange, 202, progress.getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(exchange, 200, generation.bundle());
                }
            }
        }
    }

    private final class Generation {

        static final List<String> ACTIONS = List.of("pods", "services");

        private final ZipBuilder zip = new ZipBuilder();
        private final StringBuilder log = new StringBuilder();
        private int done;

        Generation(String query) {
            log("Support bundle generation requested with " + query);
        }

        String runNext() throws IOException {
            String kind = ACTIONS.get(done++);
            List<? extends HasMetadata> items = kind.equals("pods") ? client.pods().list().getItems() : client.services().list().getItems();
            String file = "cluster/" + kind + ".txt";
            zip.add(file, items.stream().map(item -> item.getMetadata().getName() + "\n").collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8));
            log("Wrote " + file + " (" + items.size() + " " + kind + ")");
            return "{\"totalActions\":%d,\"currentAction\":%d,\"header\":\"Collecting cluster state\",\"details\":\"Collected %s\"}"
                .formatted(ACTIONS.size(), done, kind);
        }

        byte[] bundle() throws IOException {
            if (!zip.finished()) {
                log("Support bundle generation completed");
                zip.add("support-bundle-generation.log", log.toString().getBytes(StandardCharsets.UTF_8));
            }
            return zip.bytes();
        }

        private void log(String message) {
            log.append(Instant.now()).append(' ').append(message).append('\n');
        }
    }

    private static final class ZipBuilder {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ZipOutputStream zip = new ZipOutputStream(bytes);
        private boolean finished;

        void add(String name, byte[] content) throws IOException {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }

        boolean finished() {
            return finished;
        }

        byte[] bytes() throws IOException {
            if (!finished) {
                zip.finish();
                finished = true;
            }
            return bytes.toByteArray();
        }
    }

    private static HttpServer server() throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
