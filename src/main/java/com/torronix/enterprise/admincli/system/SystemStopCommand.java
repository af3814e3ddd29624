/*
 * Subcommand that stops all components through the lifecycle service and prints a confirmation
 * once stop() returns.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "stop", description = "Stop all Develocity components")
public class SystemStopCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        lifecycle().stop();
        Output.printLine("Develocity successfully stopped.");
    }
}
