/*
 * Subcommand that calls the lifecycle service's start and, once it returns, tells the user the
 * application should be reachable within a few minutes.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "start", description = "Start Develocity components")
public class SystemStartCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        lifecycle().start();
        Output.printLine("Develocity successfully started. Application should be available in a few minutes.");
    }

}
