/*
 * Builds the support bundle manifest and writes it to the output stream as JSON. The manifest
 * holds the namespace, the generation method and generator version, and the start and end
 * timestamps with the time between them. It also holds the app distribution, each installed
 * application's name and version, and the action log records. The end time is read from the
 * injected clock when writeTo runs, so the duration runs from fullStartTime to that call.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.manifest;

import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportBundleAction;
import com.torronix.develocity.kubernetes.client.supportbundle.GenerationContext;
import com.torronix.develocity.kubernetes.client.supportbundle.JsonSupport;
import com.torronix.enterprise.kubernetes.client.installation.Installation;
import com.torronix.ratpack.appmeta.version.ApplicationIdentity;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class ManifestAction extends SupportBundleAction {

    private final GenerationContext generationContext;
    private final ApplicationIdentity generatorIdentity;
    private final String namespace;
    private final Instant fullStartTime;
    private final Clock clock;
    private final Installation installation;

    public ManifestAction(String outputPath, GenerationContext generationContext, ApplicationIdentity generatorIdentity, String namespace, Installation installation, Instant fullStartTime, Clock clock) {
        super(outputPath);
        this.generationContext = generationContext;
        this.generatorIdentity = generatorIdentity;
        this.namespace = namespace;
        this.fullStartTime = fullStartTime;
        this.clock = clock;
        this.installation = installation;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Both ends are cut to milliseconds before the difference is taken, so the duration
        // matches the printed timestamps exactly. For example, 12:00:00.1238 and 12:00:02.5001
        // become .123 and .500, giving PT2.377S.
        Instant truncatedStart = fullStartTime.truncatedTo(ChronoUnit.MILLIS);
        Instant truncatedEnd = Instant.now(clock).truncatedTo(ChronoUnit.MILLIS);
        Duration supportTime = Duration.between(truncatedStart, truncatedEnd);

        // appDistribution falls back to "unknown" when the context has none. The action records
        // are those present when writeTo runs, so actions recorded later are absent.
        SupportBundleManifest manifest = new SupportBundleManifest(
            namespace,
            generationContext.generationMethod().toString(),
            generatorIdentity.version,
            truncatedStart.toString(),
            truncatedEnd.toString(),
            supportTime.toString(),
            generationContext.appDistribution().map(Enum::name).orElse("unknown"),
            this.installation.applications()
                .stream()
                .map(e -> new SupportBundleManifest.ManifestApplication(e.type().applicationName(), e.version()))
                .toList(),
            generationContext.actionLog().records()
        );
        JsonSupport.mapper().writeValue(out, manifest);
    }
}
