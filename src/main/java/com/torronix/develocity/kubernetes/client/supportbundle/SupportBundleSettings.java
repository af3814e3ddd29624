package com.torronix.develocity.kubernetes.client.supportbundle;

/**
 * Settings of a bundle generation; the CLI uses the defaults.
 */
public record SupportBundleSettings() {

    public static SupportBundleSettings defaults() {
        return new SupportBundleSettings();
    }
}
