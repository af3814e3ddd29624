/*
 * Base of the admin CLI commands that talk to a cluster. picocli fills the kubeconfig and
 * namespace mixin and the debug flag, then calls call, which runs the subclass's runCommand and
 * turns its outcome into an exit code. The Kubernetes client and the cluster client are built
 * lazily on first use and shared by every service accessor. The client is closed when call ends.
 */
package com.torronix.enterprise.admincli;

import com.torronix.develocity.kubernetes.client.supportbundle.SupportActions;
import com.torronix.enterprise.cli.CliEnvironment;
import com.torronix.enterprise.cli.CliFailures.CliFailure;
import com.torronix.enterprise.cli.Console;
import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppOperations;
import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppService;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.identityprovider.IdentityProviderService;
import com.torronix.enterprise.kubernetes.client.lifecycle.LifecycleService;
import com.torronix.enterprise.kubernetes.client.notification.AdminNotificationTestRunner;
import com.torronix.enterprise.kubernetes.client.notification.AdminNotificationTestService;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * A command that works on an installation in a Kubernetes cluster. It runs {@link #runCommand()}; a failure thrown
 * from {@code CliFailures} ends it with that failure's message and exit code, any other with its message and code 1.
 */
@Command(mixinStandardHelpOptions = true, versionProvider = AdminCli.VersionProvider.class)
public abstract class BaseKubernetesAdminCliCommand implements Callable<Integer> {

    /**
     * Static, so all commands print through one console; the console field refers to this same
     * object.
     */
    protected static final Console Output = new Console();

    protected final Console console = Output;

    protected final CliEnvironment cliEnvironment = new CliEnvironment();

    /**
     * The file the command wrote, once written.
     */
    protected final CompletableFuture<Path> outputFiles = new CompletableFuture<>();

    @Mixin
    private final KubernetesOptions kubernetesOptions = new KubernetesOptions();

    @Option(names = "--debug", description = "Print the stack trace of a failure.")
    private boolean debug;

    private ClusterClient clusterClient;

    protected abstract void runCommand();

    @Override
    public final Integer call() {
        // Try-with-resources closes the client before either catch block runs, so it is closed
        // whether runCommand returns or throws.
        try (kubernetesOptions) {
            runCommand();
            return 0;
        } catch (CliFailure failure) {
            // A failure from exitWithCode carries no message, so only its code is returned.
            if (failure.getMessage() != null) {
                Output.err().println(failure.getMessage());
            }
            return failure.exitCode();
        } catch (RuntimeException e) {
            Output.err().println("Error: " + e.getMessage());
            if (debug) {
                e.printStackTrace(Output.err());
            }
            return 1;
        }
    }

    protected boolean isDebug() {
        return debug;
    }

    protected KubernetesOptions kubernetesOptions() {
        return kubernetesOptions;
    }

    protected KubernetesOptions kubernetes() {
        return kubernetesOptions;
    }

    protected ClusterClient clusterClient() {
        // One cluster client per command instance, built on the same Kubernetes client, so every
        // service below shares it.
        if (clusterClient == null) {
            clusterClient = new ClusterClient(kubernetesOptions.client());
        }
        return clusterClient;
    }

    /**
     * Each accessor builds a new service on each call, but all of them use the single client held
     * by kubernetesOptions.
     */
    protected EnterpriseAppOperations systemUser() {
        return new EnterpriseAppService(kubernetesOptions.client(), clusterClient());
    }

    protected AdminNotificationTestRunner notifications() {
        return new AdminNotificationTestService(kubernetesOptions.client());
    }

    protected IdentityProviderService identityProviders() {
        return new IdentityProviderService(kubernetesOptions.client());
    }

    protected LifecycleService lifecycle() {
        return new LifecycleService(kubernetesOptions.client(), clusterClient());
    }

    protected SupportActions supportActions() {
        return new SupportActions(clusterClient());
    }
}
