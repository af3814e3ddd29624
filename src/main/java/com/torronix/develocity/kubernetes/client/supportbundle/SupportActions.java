/*
 * Assembles the ordered actions of a bundle and the cleanup to run after them. bundleActions
 * detects the installation, picks at most one metrics action, always appends the manifest, and
 * returns a cleanup that removes the temporary download directory. The cluster client and HTTP
 * client held here are shared by every metrics action created.
 */
package com.torronix.develocity.kubernetes.client.supportbundle;

import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction;
import com.torronix.develocity.kubernetes.client.supportbundle.action.manifest.ManifestAction;
import com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.direct.MetricsDownloadAction;
import com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.fallback.MetricsFallbackAction;
import com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.victoria.MetricsAction;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.installation.Installation;
import com.torronix.ratpack.appmeta.version.ApplicationIdentity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The actions of a bundle: those for the cluster's installation, and those that apply on the installation host.
 */
public final class SupportActions {

    private final ClusterClient clusterClient;
    private final SupportBundleHttpClient httpClient = new SupportBundleHttpClient();

    public SupportActions(ClusterClient clusterClient) {
        this.clusterClient = clusterClient;
    }

    /**
     * The metrics action that supports the installed version, if one does (the direct download only when the metrics
     * time is positive), then the manifest.
     */
    public ActionSet bundleActions(GenerationContext context) {
        Installation installation = Installation.detect(context.client());
        // A given debug directory is kept afterwards; otherwise a new directory under the system
        // temp dir, made unique by a random UUID, is deleted by the cleanup. The path is chosen
        // even when no action uses it, so delete checks that it exists.
        Path downloadDirectory = context.debugDir()
            .orElseGet(() -> Path.of(System.getProperty("java.io.tmpdir"), "support-bundle-" + UUID.randomUUID()));
        List<SupportAction> actions = new ArrayList<>();
        // Candidates are tried in this order and the first supporting the installation wins, with
        // the direct download skipped unless metricsMax is positive. For example, with zero
        // metricsMax and all three supported, the fallback is chosen; with none supported only the
        // manifest is written.
        Stream.of(
                new MetricsDownloadAction("metrics.zip", clusterClient, httpClient),
                new MetricsFallbackAction(clusterClient, httpClient, context.metricsMax()),
                new MetricsAction(clusterClient, httpClient, context.metricsMax(), downloadDirectory))
            .filter(action -> action.isSupported(installation)
                && (context.metricsMax().isPositive() || !(action instanceof MetricsDownloadAction)))
            .findFirst()
            .ifPresent(actions::add);
        String namespace = context.client().getNamespace();
        actions.add(new ManifestAction("manifest.json", context, generatorIdentity(), namespace, installation, context.startTime(), Clock.systemUTC()));
        return new ActionSet(actions, () -> {
            if (context.debugDir().isEmpty()) {
                delete(downloadDirectory);
            }
        });
    }

    /**
     * None yet: no action applies on the installation host only.
     */
    public ActionSet hostNodeActions(GenerationContext context) {
        return new ActionSet(List.of(), () -> {
        });
    }

    private static ApplicationIdentity generatorIdentity() {
        // Implementation-Version is read from the jar manifest and is null outside a jar declaring
        // it, giving unknown.
        String version = SupportActions.class.getPackage().getImplementationVersion();
        return new ApplicationIdentity(Objects.requireNonNullElse(version, "unknown"));
    }

    private static void delete(Path directory) {
        if (Files.exists(directory)) {
            try (Stream<Path> files = Files.walk(directory)) {
                // Reverse path order puts each entry before its parent directory, so directories
                // are empty when deleted; the first failure stops the deletion and is rethrown
                // unchecked.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
