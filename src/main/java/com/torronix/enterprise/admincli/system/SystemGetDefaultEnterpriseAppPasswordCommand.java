/*
 * Subcommand that prints the stored default system password if one is present. Otherwise it
 * explains that none exists because the password was set through unattended configuration.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "get-default-system-password", description = "Get the default Develocity system password")
public final class SystemGetDefaultEnterpriseAppPasswordCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        // The password is printed in plain text to the console, followed by a note that it may
        // have been replaced since.
        systemUser().getSystemPassword().ifPresentOrElse(password -> {
            Output.printLine("Default system password: " + password);
            Output.printLines();
            Output.printLine("NOTE: the default system password may no longer be in use.");
        }, () -> Output.printLine("No default password - a password was configured using unattended configuration."));
    }
}
