/*
 * Subcommand that disables the default identity provider. It passes the console's out and err
 * streams to the call and reports success only when the call returns exit code zero.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;
import com.torronix.enterprise.cli.CliFailures;

import picocli.CommandLine;

@CommandLine.Command(name = "disable-default-identity-provider", description = "Disable the default identity provider")
public final class SystemDisableDefaultIdentityProviderCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        int exitCode = identityProviders().disableDefault(Output.out(), Output.err());

        if (exitCode != 0) {
            // Any nonzero code aborts with that same code, so the success line is skipped.
            throw CliFailures.exitWithMessage(exitCode, "Error while trying to disable default identity provider");
        }

        Output.printLine("Default identity provider disabled");
    }
}
