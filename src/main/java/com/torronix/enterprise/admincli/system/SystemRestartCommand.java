/*
 * Subcommand that asks the lifecycle service to restart the application, then prints a
 * confirmation once restart() returns.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "restart", description = "Restart Develocity")
public class SystemRestartCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        lifecycle().restart();
        Output.printLine("Develocity is now restarting.");
    }
}
