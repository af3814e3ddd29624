/*
 * Entry point of the admin CLI. picocli parses the arguments and dispatches to the system or
 * support-bundle command tree, and the resulting exit code ends the process. run returns that code
 * without exiting, so it can be called within the same JVM.
 */
package com.torronix.enterprise.admincli;

import com.torronix.enterprise.admincli.supportbundle.SupportBundleCommand;
import com.torronix.enterprise.admincli.system.SystemDisableDefaultIdentityProviderCommand;
import com.torronix.enterprise.admincli.system.SystemGetDefaultEnterpriseAppPasswordCommand;
import com.torronix.enterprise.admincli.system.SystemResetEnterpriseAppPasswordCommand;
import com.torronix.enterprise.admincli.system.SystemRestartCommand;
import com.torronix.enterprise.admincli.system.SystemStartCommand;
import com.torronix.enterprise.admincli.system.SystemStopCommand;
import com.torronix.enterprise.admincli.system.SystemTestNotificationCommand;

import java.util.Objects;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * The admin CLI: {@code admin-cli <command> [<subcommand>] [options]}.
 */
@Command(
    name = "admin-cli",
    mixinStandardHelpOptions = true,
    versionProvider = AdminCli.VersionProvider.class,
    description = "Administers the application installed in a Kubernetes cluster.",
    subcommands = {AdminCli.SystemCommand.class, SupportBundleCommand.class})
public final class AdminCli {

    public static void main(String[] args) {
        // System.exit ends the JVM with the command's code even if other non-daemon threads are
        // still running.
        System.exit(run(args));
    }

    /**
     * Runs the command line and returns the exit code.
     */
    public static int run(String... args) {
        // picocli's execute handles help, version and argument errors itself and returns an exit
        // code instead of throwing; a Callable command's returned Integer becomes that code.
        return new CommandLine(new AdminCli()).execute(args);
    }

    // A grouping command with no code of its own; the real work is in the subcommand picocli
    // selects.
    @Command(
        name = "system",
        mixinStandardHelpOptions = true,
        versionProvider = AdminCli.VersionProvider.class,
        description = "Manage the application",
        subcommands = {
            SystemStartCommand.class,
            SystemStopCommand.class,
            SystemRestartCommand.class,
            SystemGetDefaultEnterpriseAppPasswordCommand.class,
            SystemResetEnterpriseAppPasswordCommand.class,
            SystemDisableDefaultIdentityProviderCommand.class,
            SystemTestNotificationCommand.class
        })
    static final class SystemCommand {
    }

    /**
     * The version every command prints: the CLI's name and the jar's Implementation-Version, "unknown" when there is
     * none.
     */
    static final class VersionProvider implements CommandLine.IVersionProvider {

        @Override
        public String[] getVersion() {
            // Every command that names this provider reports the same version line, built from
            // this class's package.
            String version = AdminCli.class.getPackage().getImplementationVersion();
            return new String[] {"admin-cli " + Objects.requireNonNullElse(version, "unknown")};
        }
    }
}
