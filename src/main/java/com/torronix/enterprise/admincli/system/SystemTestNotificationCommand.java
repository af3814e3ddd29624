package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;
import com.torronix.enterprise.cli.CliFailures;

import picocli.CommandLine;

@CommandLine.Command(name = "test-notification", description = "Execute a notification test")
public final class SystemTestNotificationCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        int exitCode = notifications().runTest(Output.out(), Output.err());

        // A nonzero code exits with that code and no extra message; any detail is left to the
        // streams passed to runTest.
        if (exitCode != 0) {
            throw CliFailures.exitWithCode(exitCode);
        }
    }
}
