/*
 * Starts the example server once for the whole class with the shipped config/application.yml, and
 * imposes a Guice module that adds a key-transaction enum, test routes under internal/, two
 * health-check providers and a stepping clock. Tests send HTTP requests through the shared client
 * and then read counters straight from the server's MetricRegistry. The server and registry are
 * shared by all tests, so counts add up across tests, and each test either compares against a
 * count taken first or uses metric names that only it touches. CRITICAL_HEALTHY is static state
 * that the health test flips and restores.
 */
package com.torronix.ratpack.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.torronix.ratpack.health.provider.HealthCheckProvider;
import com.torronix.ratpack.internalinfo.InternalInfoRoutes;
import com.torronix.ratpack.metrics.keytransaction.KeyTransaction;
import com.torronix.ratpack.metrics.keytransaction.web.ServerTimedTransaction;
import com.torronix.ratpack.metrics.request.UntimedMarker;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ratpack.exec.Promise;
import ratpack.guice.BindingsImposition;
import ratpack.handling.Chain;
import ratpack.handling.Handlers;
import ratpack.health.HealthCheck;
import ratpack.http.client.ReceivedResponse;
import ratpack.impose.ImpositionsSpec;
import ratpack.server.RatpackServer;
import ratpack.test.ServerBackedApplicationUnderTest;
import ratpack.test.http.TestHttpClient;

/**
 * The example server with the shipped config, plus a test module binding key transactions, routes and health checks.
 */
class ExampleServerTest {

    /**
     * A step of one hour makes a server-timed duration clearly larger than an ordinary one; in
     * milliseconds it is 3,600,000.
     */
    static final Duration CLOCK_STEP = Duration.ofHours(1);
    /**
     * Read by Checks on every health request, so flipping it changes the next /health result.
     */
    static final AtomicBoolean CRITICAL_HEALTHY = new AtomicBoolean(true);

    static ServerBackedApplicationUnderTest app;
    static RatpackServer server;
    static TestHttpClient http;

    /**
     * Each constant's metrics start with "test." plus its lowercased name; for example
     * SERVER_TIMED gives "test.server_timed", and the tests add ".time" or ".outcome.*" to it.
     */
    enum Tx implements ServerTimedTransaction {
        PAGE, OUTCOMES, SERVER_TIMED, PROMISED;

        @Override
        public String metricBaseName() {
            return "test." + name().toLowerCase();
        }

        @Override
        public boolean recordsOutcome() {
            // Only OUTCOMES and PROMISED record outcomes, so PAGE and SERVER_TIMED get a timer and
            // no outcome meters.
            return this == OUTCOMES || this == PROMISED;
        }

        @Override
        public boolean isServerTimed() {
            return this == SERVER_TIMED;
        }
    }

    static final class TestRoutes implements InternalInfoRoutes {
        @Override
        public void execute(Object chain) {
            ((Chain) chain)
                .get("untimed", ctx -> {
                    // The marker on the request makes the per-request timer skip it, which
                    // requestsAreTimedUnlessMarkedUntimed checks.
                    ctx.getRequest().add(UntimedMarker.INSTANCE);
                    ctx.render("untimed");
                })
                .get("page", Handlers.chain(Tx.PAGE.handler(), ctx -> ctx.render("page")))
                .get("server-timed", Handlers.chain(Tx.SERVER_TIMED.handler(), ctx -> ctx.render("late")))
                .get("status/:code", Handlers.chain(Tx.OUTCOMES.handler(), ctx -> ctx.getResponse().status(Integer.parseInt(ctx.getPathTokens().get("code"))).send()))
                .get("promise/:value", ctx -> {
                    int value = Integer.parseInt(ctx.getPathTokens().get("value"));
                    // A negative value fails: -1 with IllegalArgumentException, any other negative
                    // with IllegalStateException. Zero and positive values succeed.
                    Promise<Integer> promise = value < 0 ? Promise.error(value == -1 ? new IllegalArgumentException() : new IllegalStateException()) : Promise.value(value);
                    // Failures are timed so that IllegalArgumentException counts as a client
                    // error. Values are timed with the predicate v > 0, so 0 still renders "true"
                    // as a successful promise but is counted as a client error.
                    promise.apply(value < 0
                        ? Tx.PROMISED.timeWithClientErrorType(IllegalArgumentException.class)
                        : Tx.PROMISED.timeWithSuccess(v -> v > 0)).result(result -> ctx.render(String.valueOf(result.isSuccess())));
                });
        }
    }

    static final class Checks implements HealthCheckProvider {
        @Override
        public Collection<HealthCheck> healthChecks() {
            // The check result is built on each run from CRITICAL_HEALTHY, so it follows the flag
            // immediately.
            return List.of(HealthCheck.of("database", r -> Promise.value(CRITICAL_HEALTHY.get() ? HealthCheck.Result.healthy() : HealthCheck.Result.unhealthy("down"))));
        }
    }

    static final class OptionalChecks implements HealthCheckProvider {
        @Override
        public Collection<HealthCheck> healthChecks() {
            // Always unhealthy, but isCritical returns false, so it shows in the output without
            // failing /health.
            return List.of(HealthCheck.of("cache", r -> Promise.value(HealthCheck.Result.unhealthy("slow"))));
        }

        @Override
        public boolean isCritical() {
            return false;
        }
    }

    /**
     * Each reading is an hour after the one before, so a duration measured on this clock is at least an hour.
     */
    static final class SteppingClock extends Clock {
        private Instant now = Instant.now();

        @Override
        public synchronized Instant instant() {
            // Synchronized because concurrent requests can read the clock. Each reading moves one
            // step further, so two readings are at least an hour apart.
            now = now.plus(CLOCK_STEP);
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // The zone stays UTC whatever is asked, so the stepping sequence is never split across
            // copies.
            return this;
        }
    }

    public static final class TestModule extends AbstractModule {
        @Override
        protected void configure() {
            // Registers Tx as key-transaction types, the test routes, both health providers, and
            // the stepping clock as the bound Clock that the server-timed assertion depends on.
            KeyTransaction.bindTypes(binder(), Tx.class);
            InternalInfoRoutes.register(binder(), TestRoutes.class);
            HealthCheckProvider.bind(binder(), Checks.class);
            HealthCheckProvider.bind(binder(), OptionalChecks.class);
            bind(Clock.class).toInstance(new SteppingClock());
        }
    }

    static ServerBackedApplicationUnderTest start(Path config) {
        return new ServerBackedApplicationUnderTest() {
            @Override
            protected RatpackServer createServer() throws Exception {
                // Keeps the created server in the static field so metrics() can reach its
                // registry.
                server = ExampleServer.create(config);
                return server;
            }

            @Override
            protected void addImpositions(ImpositionsSpec impositions) {
                // The imposition adds TestModule to the bindings of the server that
                // ExampleServer.create builds from the config.
                impositions.add(BindingsImposition.of(bindings -> bindings.module(TestModule.class)));
            }
        };
    }

    @BeforeAll
    static void startServer() {
        app = start(Path.of("config/application.yml"));
        // getAddress starts the server, so it is up before the first test runs.
        app.getAddress();
        http = app.getHttpClient();
    }

    @AfterAll
    static void stopServer() {
        app.close();
    }

    static MetricRegistry metrics() {
        return server.getRegistry().orElseThrow().get(MetricRegistry.class);
    }

    /**
     * Returns -1 when the metric is missing or has no count, so an unknown name shows up as a
     * count mismatch rather than an exception.
     */
    static long count(String name) throws InterruptedException {
        // Metrics of a request are recorded when it closes, just after the response is sent.
        Thread.sleep(100);
        var metric = metrics().getMetrics().get(name);
        return metric instanceof com.codahale.metrics.Counting counting ? counting.getCount() : -1;
    }

    @Test
    void metricsEndpointListsEveryContributorsMetricsSortedAndFiltered() throws Exception {
        // The endpoint returns one JSON field per metric name, taken from every contributor's
        // metrics.
        ReceivedResponse all = http.get("internal/metrics");
        assertThat(all.getStatusCode()).isEqualTo(200);
        assertThat(all.getHeaders().get("content-type")).isEqualTo("application/json");
        JsonNode json = new ObjectMapper().readTree(all.getBody().getText());
        assertThat(ImmutableList.copyOf(json.fieldNames())).contains(
            "all.request.response.time", "test.page.time", "test.outcomes.time", "test.outcomes.outcome.client_error");

        // The path segment is a comma-separated list of substrings. The result is sorted by name,
        // so "test.outcomes..." comes before "test.page.time", and histograms carry percentiles
        // such as p99.
        JsonNode filtered = new ObjectMapper().readTree(http.getText("internal/metrics/outcomes.outcome.success,page"));
        assertThat(ImmutableList.copyOf(filtered.fieldNames())).containsExactly("test.outcomes.outcome.success", "test.page.time");
        assertThat(filtered.get("test.page.time").has("p99")).isTrue();
    }

    @Test
    void requestsAreTimedUnlessMarkedUntimed() throws Exception {
        // The count is taken first because other tests add to this shared timer.
        long before = count("all.request.response.time");
        http.getText("internal/untimed");
        assertThat(count("all.request.response.time")).isEqualTo(before);
        http.getText("health");
        // The health request carries no marker, so it is timed and the count rises by exactly one.
        assertThat(count("all.request.response.time")).isEqualTo(before + 1);
    }

    @Test
    void keyTransactionsRecordTimeAndOutcomeByStatus() throws Exception {
        http.getText("internal/page");
        assertThat(count("test.page.time")).isEqualTo(1);
        // PAGE records no outcome, so no meter name starts with test.page.
        assertThat(metrics().getMeters().keySet()).noneMatch(name -> name.startsWith("test.page"));

        // A server-timed type reads the clock when the request closes, after the response was sent.
        http.getText("internal/server-timed");
        assertThat(count("test.server_timed.time")).isEqualTo(1);
        // Page time is the largest recorded page duration. Since the server-timed type reads the
        // clock once more when the request closes, its maximum is at least this plus one step,
        // i.e. pageTime + 3,600,000 ms.
        long pageTime = metrics().getHistograms().get("test.page.time").getSnapshot().getMax();
        assertThat(metrics().getHistograms().get("test.server_timed.time").getSnapshot().getMax()).isGreaterThanOrEqualTo(pageTime + CLOCK_STEP.toMillis());

        // 204 and 302 count as success, 404 as client_error and 503 as error, which gives the
        // counts 4, 2, 1 and 1 below.
        for (int code : new int[] {204, 302, 404, 503}) {
            http.get("internal/status/" + code);
        }
        assertThat(count("test.outcomes.time")).isEqualTo(4);
        assertThat(count("test.outcomes.outcome.success")).isEqualTo(2);
        assertThat(count("test.outcomes.outcome.client_error")).isEqualTo(1);
        assertThat(count("test.outcomes.outcome.error")).isEqualTo(1);
    }

    @Test
    void promiseTimingRecordsOutcomeThroughTheExecutionsRecorder() throws Exception {
        // timeWithSuccess: a value passing the predicate is a success, one failing it a client error.
        assertThat(http.getText("internal/promise/5")).isEqualTo("true");
        assertThat(http.getText("internal/promise/0")).isEqualTo("true");
        // timeWithClientErrorType: a failure of that type is a client error, any other an error.
        assertThat(http.getText("internal/promise/-1")).isEqualTo("false");
        assertThat(http.getText("internal/promise/-2")).isEqualTo("false");

        // Four requests: 5 is a success, 0 fails the predicate and -1 is an
        // IllegalArgumentException, so both are client errors, and -2 is an error.
        assertThat(count("test.promised.time")).isEqualTo(4);
        assertThat(count("test.promised.outcome.success")).isEqualTo(1);
        assertThat(count("test.promised.outcome.client_error")).isEqualTo(2);
        assertThat(count("test.promised.outcome.error")).isEqualTo(1);
    }

    @Test
    void prometheusServesTheSameRegistry() {
        ReceivedResponse response = http.get("internal/prometheus");
        // The same registry is exposed in Prometheus text format 0.0.4, with dots turned into
        // underscores and counters suffixed _total.
        assertThat(response.getHeaders().get("content-type")).startsWith("text/plain; version=0.0.4");
        assertThat(response.getBody().getText())
            .contains("# TYPE all_request_response_time summary", "test_outcomes_outcome_success_total", "test_page_time_count");
    }

    @Test
    void healthFailsOnlyOnACriticalCheck() {
        ReceivedResponse healthy = http.get("health");
        assertThat(healthy.getStatusCode()).isEqualTo(200);
        // Checks are listed by name and the non-critical one is marked, so an unhealthy cache
        // still gives status 200.
        assertThat(healthy.getBody().getText()).isEqualTo("cache : UNHEALTHY [slow] (non-critical)\ndatabase : HEALTHY\n");

        // The shared flag is restored in finally so later tests see a healthy database.
        CRITICAL_HEALTHY.set(false);
        try {
            ReceivedResponse unhealthy = http.get("health");
            assertThat(unhealthy.getStatusCode()).isEqualTo(503);
            assertThat(unhealthy.getBody().getText()).contains("database : UNHEALTHY [down]\n");
        } finally {
            CRITICAL_HEALTHY.set(true);
        }
    }

}
