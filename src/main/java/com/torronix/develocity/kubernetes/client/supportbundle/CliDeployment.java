package com.torronix.develocity.kubernetes.client.supportbundle;

/**
 * How the bundle is generated: by the admin CLI in its container, or by its jar.
 */
public enum CliDeployment {
    ADMIN_CLI_CONTAINER, ADMIN_CLI_JAR
}
