/*
 * Gathers the checks of every bound provider, noting by name those of non-critical providers, runs
 * them all through Ratpack's checkAll and writes one plain-text line per result, where failing
 * non-critical checks do not change the status.
 */
package com.torronix.ratpack.health;

import com.google.inject.Inject;
import com.torronix.ratpack.health.provider.HealthCheckProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.health.HealthCheck;

/**
 * Runs the checks of every bound provider and answers a line per check: {@code name : HEALTHY} or
 * {@code name : UNHEALTHY [message]}, marked non-critical where it is. The status is 503 when a critical check
 * fails, else 200.
 */
public final class HealthCheckEndpoint implements Handler {

    private final Set<HealthCheckProvider> providers;

    @Inject
    HealthCheckEndpoint(Set<HealthCheckProvider> providers) {
        this.providers = providers;
    }

    @Override
    public void handle(Context ctx) {
        List<HealthCheck> checks = new ArrayList<>();
        // Keyed by check name, so a check sharing its name with one from a non-critical provider
        // is treated as non-critical too.
        Set<String> nonCritical = new HashSet<>();
        for (HealthCheckProvider provider : providers) {
            for (HealthCheck check : provider.healthChecks()) {
                checks.add(check);
                if (!provider.isCritical()) {
                    nonCritical.add(check.getName());
                }
            }
        }
        HealthCheck.checkAll(ctx, checks).then(results -> {
            StringBuilder body = new StringBuilder();
            // Starts true, so with no checks the body is empty and the status 200; e.g. one
            // failing critical check makes it false and gives 503, while a failing non-critical
            // one leaves it true.
            boolean healthy = true;
            for (var entry : results.getResults().entrySet()) {
                HealthCheck.Result result = entry.getValue();
                boolean critical = !nonCritical.contains(entry.getKey());
                healthy &= result.isHealthy() || !critical;
                body.append(entry.getKey()).append(" : ").append(result.isHealthy() ? "HEALTHY" : "UNHEALTHY");
                // Only failures show a message, in brackets.
                if (!result.isHealthy()) {
                    body.append(" [").append(result.getMessage()).append(']');
                }
                body.append(critical ? "" : " (non-critical)").append('\n');
            }
            ctx.getResponse().status(healthy ? 200 : 503).send("text/plain;charset=UTF-8", body.toString());
        });
    }

}
