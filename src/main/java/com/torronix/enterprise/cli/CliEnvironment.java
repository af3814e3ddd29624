package com.torronix.enterprise.cli;

/**
 * Where the CLI runs.
 */
public final class CliEnvironment {

    /**
     * Whether the CLI runs in its container image, which sets {@code ENTERPRISE_CLI_DOCKER_CONTAINER=true}.
     */
    public boolean isContainer() {
        return Boolean.TRUE.toString().equals(System.getenv("ENTERPRISE_CLI_DOCKER_CONTAINER"));
    }
}
