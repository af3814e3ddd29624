package com.torronix.develocity.kubernetes.client.supportbundle.action;

/**
 * An action that writes one file of the bundle at the path it is given.
 */
public abstract class SupportBundleAction implements SupportAction {

    private final String outputPath;

    protected SupportBundleAction(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public String getFileName() {
        return outputPath;
    }
}
