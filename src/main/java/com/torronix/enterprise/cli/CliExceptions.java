package com.torronix.enterprise.cli;

public final class CliExceptions {

    private CliExceptions() {
    }

    /**
     * A mistake in what the user gave: ends the CLI with the message, as {@link CliFailures#abort(String)}.
     */
    public static RuntimeException userError(String message) {
        return CliFailures.abort(message);
    }
}
