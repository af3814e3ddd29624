/*
 * Checks that the example server builds a metrics reporter from the metricsReporter section of its
 * config and sends to a TCP or UDP receiver opened on this machine. Each server test writes a
 * fresh application.yml through startServer, starts the server, then stops it, and the assertions
 * expect the report to arrive by the time the stop returns. The filter test calls
 * ReporterMetricFilter directly, and the last test checks that a reporter port of 0 leaves the
 * reporter unbound.
 */
package com.torronix.ratpack.metrics.reporter.graphite;

import static org.assertj.core.api.Assertions.assertThat;

import com.codahale.metrics.ScheduledReporter;
import com.google.common.reflect.TypeToken;
import com.torronix.ratpack.server.ExampleServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.server.RatpackServer;

/**
 * The example server reporting to receivers on this machine, configured by the metricsReporter section of its config.
 */
class MetricsReporterTest {

    @TempDir
    Path dir;

    /**
     * The server port is 0 so the OS picks a free one. reporterSection must be indented by two
     * spaces so that YAML nests it under metricsReporter.
     */
    RatpackServer startServer(String reporterSection) throws Exception {
        Path config = dir.resolve("application.yml");
        Files.writeString(config, "server:\n  port: 0\nmetricsReporter:\n" + reporterSection);
        RatpackServer server = ExampleServer.create(config);
        server.start();
        return server;
    }

    @Test
    void graphiteReceivesTheFilteredPrefixedMetricsWhenTheServerStops() throws Exception {
        // Port 0 binds an ephemeral port, whose number is then written into the reporter config.
        try (ServerSocket receiver = new ServerSocket(0)) {
            // Accepting runs on another thread because the test thread must start and stop the
            // server meanwhile. Lines are collected until the reporter closes its connection.
            CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> {
                List<String> lines = new ArrayList<>();
                try (Socket socket = receiver.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    in.lines().forEach(lines::add);
                } catch (Exception e) {
                    // Wraps the checked exception so the supplier compiles; received.get() then
                    // throws an ExecutionException.
                    throw new RuntimeException(e);
                }
                return lines;
            });
            RatpackServer server = startServer("  host: 127.0.0.1\n  port: " + receiver.getLocalPort()
                + "\n  type: PLAINTEXT\n  prefix: bds\n  includes: [request]\n");
            // No wait for a reporting interval happens before this, so the lines checked below are
            // the ones sent as the server stops.
            server.stop();

            // get() blocks until the connection closes. The prefix bds is prepended, and includes
            // [request] keeps only names containing "request", so each line has the plaintext form
            // "name value timestamp".
            assertThat(received.get()).anyMatch(line -> line.startsWith("bds.all.request.response.time.count 0 "))
                .allMatch(line -> line.matches("bds\\.all\\.request\\.response\\.time\\.\\w+ [0-9.]+ \\d+"));
        }
    }

    @Test
    void filterPassesNamesContainingAnIncludeAndNoExclude() {
        // Empty includes let through every name that contains no exclude. The metric argument is
        // null, so only the name decides.
        var all = ReporterMetricFilter.create(Set.of(), Set.of("jvm"));
        assertThat(all.matches("a.request.time", null)).isTrue();
        assertThat(all.matches("jvm.memory", null)).isFalse();

        var some = ReporterMetricFilter.create(Set.of("request", "store"), Set.of("error"));
        assertThat(some.matches("all.request.time", null)).isTrue();
        // Matching is by substring: "objectstore.size" passes because it contains "store".
        assertThat(some.matches("objectstore.size", null)).isTrue();
        assertThat(some.matches("jvm.memory", null)).isFalse();
        // This name contains the include "store" but also the exclude "error", and the exclude
        // wins.
        assertThat(some.matches("store.error", null)).isFalse();
    }

    @Test
    void statsdReceivesGaugeLines() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0)) {
            // With a 5 s timeout, a datagram that never comes makes receive throw
            // SocketTimeoutException instead of hanging the test.
            receiver.setSoTimeout(5000);
            RatpackServer server = startServer("  host: 127.0.0.1\n  port: " + receiver.getLocalPort() + "\n  type: STATSD\n  prefix: bds\n");
            server.stop();

            List<String> lines = new ArrayList<>();
            // A datagram longer than this buffer is truncated to 1500 bytes by DatagramPacket.
            byte[] buffer = new byte[1500];
            // No includes are set here, so other metrics may arrive first. Each datagram is stored
            // as one stripped line until the count gauge appears.
            while (!lines.contains("bds.all.request.response.time.count:0|g")) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                lines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).strip());
            }
            // Every line must be in gauge form "name:value|g", and the value may be negative.
            assertThat(lines).allMatch(line -> line.matches("bds\\.[\\w.]+:-?[0-9.]+\\|g"));
        }
    }

    @Test
    void reporterIsOffWithoutAPort() throws Exception {
        RatpackServer server = startServer("  host: 127.0.0.1\n  port: 0\n");
        try {
            // The TypeToken subclass keeps the generic type Optional<ScheduledReporter> for the
            // registry lookup.
            assertThat(server.getRegistry().orElseThrow().get(new TypeToken<Optional<ScheduledReporter>>() {
            })).isEmpty();
        } finally {
            // Stopping in finally frees the server even when the assertion fails.
            server.stop();
        }
    }

}
