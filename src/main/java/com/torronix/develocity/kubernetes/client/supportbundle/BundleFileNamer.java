/*
 * Builds a bundle's file name from the namespace and the clock's current instant, so a fixed clock
 * gives a fixed name.
 */
package com.torronix.develocity.kubernetes.client.supportbundle;

import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Names a bundle after the namespace and the UTC time: {@code support-bundle-<namespace>-<yyyyMMdd-HHmmss>.zip}.
 */
public final class BundleFileNamer {

    /**
     * A zone is required to format an Instant with date fields; UTC keeps names independent of the
     * host's zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final Clock clock;

    public BundleFileNamer(Clock clock) {
        this.clock = clock;
    }

    public String fileName(String namespace) {
        return "support-bundle-" + namespace + "-" + TIME.format(clock.instant()) + ".zip";
    }
}
