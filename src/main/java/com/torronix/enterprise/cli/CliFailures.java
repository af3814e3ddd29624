package com.torronix.enterprise.cli;

/**
 * Failures that end the CLI: the command throws what these return, and the CLI prints the message (if any) to standard
 * error and exits with the code.
 */
public final class CliFailures {

    private CliFailures() {
    }

    public static RuntimeException exitWithMessage(int exitCode, String message) {
        return new CliFailure(exitCode, message);
    }

    public static RuntimeException exitWithCode(int exitCode) {
        return new CliFailure(exitCode, null);
    }

    public static RuntimeException abort(String message) {
        return exitWithMessage(1, message);
    }

    public static final class CliFailure extends RuntimeException {

        private final int exitCode;

        CliFailure(int exitCode, String message) {
            super(message, null, false, false);
            this.exitCode = exitCode;
        }

        public int exitCode() {
            return exitCode;
        }
    }
}
