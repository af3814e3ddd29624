package com.torronix.enterprise.kubernetes.client.installation;

import java.util.Locale;

/**
 * An application an installation may run.
 */
public enum ApplicationType {
    DEVELOCITY;

    public String applicationName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
