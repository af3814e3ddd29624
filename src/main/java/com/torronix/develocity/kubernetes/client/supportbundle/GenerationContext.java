package com.torronix.develocity.kubernetes.client.supportbundle;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * One bundle generation: where it runs, against which cluster, with what limits, and its logs.
 */
public final class GenerationContext implements AutoCloseable {

    /**
     * The installation's distribution, known when the CLI runs on the installation host.
     */
    public enum AppDistribution {
        STANDALONE
    }

    private final CliDeployment deployment;
    private final KubernetesClient client;
    private final boolean installationHost;
    private final ActionExecutionContext executionContext;
    private final Duration metricsMax;
    private final Optional<Path> debugDir;
    private final Instant startTime = Instant.now();

    // The settings, the logs limit, the time range and the proxy access log choice are read by no local action: the
    // logs are collected by the Operator, which the command asks with the same options.
    public GenerationContext(CliDeployment deployment, KubernetesClient client, boolean installationHost,
                             ActionExecutionContext executionContext, SupportBundleSettings settings,
                             Duration logsMax, Duration metricsMax, Optional<Path> debugDir,
                             Optional<Instant> since, Optional<Instant> until, boolean includeProxyAccessLog) {
        this.deployment = deployment;
        this.client = client;
        this.installationHost = installationHost;
        this.executionContext = executionContext;
        this.metricsMax = metricsMax;
        this.debugDir = debugDir;
    }

    public ActionExecutionContext executionContext() {
        return executionContext;
    }

    public CliDeployment generationMethod() {
        return deployment;
    }

    public Optional<AppDistribution> appDistribution() {
        return installationHost ? Optional.of(AppDistribution.STANDALONE) : Optional.empty();
    }

    public ActionLog actionLog() {
        return executionContext.actionLog();
    }

    public KubernetesClient client() {
        return client;
    }

    public Duration metricsMax() {
        return metricsMax;
    }

    public Optional<Path> debugDir() {
        return debugDir;
    }

    public Instant startTime() {
        return startTime;
    }

    /**
     * Nothing to release: the client belongs to the command, and the action sets clean up their own files.
     */
    @Override
    public void close() {
    }
}
