/*
 * The fixed components of the installation, each found by its value of the
 * app.kubernetes.io/component label.
 */
package com.torronix.enterprise.kubernetes.client.component;

public enum EnterpriseComponent implements Component {
    ENTERPRISE_APP("enterprise-app"),
    ENTERPRISE_APP_BACKGROUND_PROCESSOR("enterprise-app-background-processor");

    private final String componentLabel;

    EnterpriseComponent(String componentLabel) {
        this.componentLabel = componentLabel;
    }

    /**
     * For ENTERPRISE_APP this gives "app.kubernetes.io/component=enterprise-app", which label
     * queries accept as a selector.
     */
    @Override
    public String labelSelector() {
        return "app.kubernetes.io/component=" + componentLabel;
    }
}
