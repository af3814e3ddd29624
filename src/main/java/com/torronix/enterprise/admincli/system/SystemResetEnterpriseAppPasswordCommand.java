/*
 * Subcommand that reads a new system user password from the console and resets it only after three
 * checks pass: the entry is not blank, it meets the password policy, and a second entry matches it
 * exactly, case included.
 */
package com.torronix.enterprise.admincli.system;

import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;
import com.torronix.enterprise.cli.CliFailures;
import com.torronix.security.password.PasswordPolicy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import picocli.CommandLine;

@CommandLine.Command(name = "reset-system-password", description = "Reset Develocity system password")
public final class SystemResetEnterpriseAppPasswordCommand extends BaseKubernetesAdminCliCommand {

    @Override
    protected void runCommand() {
        String password = Output.readLine("Enter new system user password: ");
        // isBlank also rejects a null read and entries made only of whitespace.
        if (StringUtils.isBlank(password)) {
            throw CliFailures.abort("Password is empty. Aborted.");
        }
        // The policy check runs before the repeat prompt, so a weak password aborts without asking
        // twice, and the abort text reuses the policy's own description.
        if (!PasswordPolicy.isValid(password)) {
            throw CliFailures.abort(PasswordPolicy.description() + " Aborted.");
        }
        String repeatedPassword = Output.readLine("Repeat password: ");
        if (!Strings.CS.equals(password, repeatedPassword)) {
            throw CliFailures.abort("Passwords do not match. Aborted.");
        }
        systemUser().resetPassword(password);
        Output.printLine("Done. Password reset.");
    }
}
