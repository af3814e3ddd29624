/*
 * Runs the admin command line end to end against a test Kubernetes cluster started afresh for each
 * test, checking exit code, standard output and standard error. System commands covered are the
 * default password lookup, stop, start and restart, password reset, and commands run inside the
 * app pod; support bundles are generated through the operator, by local fallback, or locally by
 * request. Every run goes through cli, which swaps the JVM's standard streams, appends the
 * cluster's kubeconfig and restores the streams afterwards. Bundle tests find the saved zip from
 * the last output line and read its entries, opening nested zips too, into an ordered map.
 */
package com.torronix.enterprise.admincli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppService;
import com.torronix.enterprise.kubernetes.client.app.PasswordPolicyException;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.exception.ResetPasswordException;
import com.torronix.enterprise.kubernetes.client.installation.Installation;
import com.torronix.stubs.kubernetes.KubernetesStandIn;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCliTest {

    /**
     * Annotation on a deployment's pod template whose presence shows that a restart was requested.
     */
    private static final String RESTARTED_AT = "kubectl.kubernetes.io/restartedAt";

    private KubernetesStandIn cluster;

    @BeforeEach
    void startCluster(@TempDir Path dir) throws Exception {
        // A new cluster per test, with its kubeconfig in the temporary directory, so deletions and
        // edits made by one test can't reach another.
        cluster = KubernetesStandIn.start(dir.resolve("kubeconfig"));
    }

    @AfterEach
    void stopCluster() {
        cluster.close();
    }

    @Test
    void getDefaultSystemPasswordPrintsTheSecretOrSaysThereIsNone() {
        assertThat(cli("", "system", "get-default-system-password"))
            .isEqualTo(new Result(0, "Default system password: the-default-password\n\nNOTE: the default system password may no longer be in use.\n", ""));

        // Deleting the secret sends the command down its no-default-password branch; only the
        // output is checked.
        cluster.client().secrets().withName(EnterpriseAppService.DEFAULT_PASSWORD_SECRET_NAME).delete();

        assertThat(cli("", "system", "get-default-system-password").out())
            .isEqualTo("No default password - a password was configured using unattended configuration.\n");
    }

    @Test
    void stopStartAndRestartChangeTheDeployments() {
        assertThat(cli("", "system", "stop")).isEqualTo(new Result(0, "Develocity successfully stopped.\n", ""));
        // The cluster has two deployments; stop scales both to zero replicas and start brings both
        // back to one.
        assertThat(deployments().map(d -> d.getSpec().getReplicas())).containsExactly(0, 0);

        assertThat(cli("", "system", "start").out()).startsWith("Develocity successfully started.");
        // --help prints usage, and -V prints the version, here "unknown", with exit code 0.
        assertThat(cli("", "system", "start", "--help").out()).startsWith("Usage: admin-cli system start [-hV]");
        assertThat(cli("", "system", "start", "-V")).isEqualTo(new Result(0, "admin-cli unknown\n", ""));
        assertThat(deployments().map(d -> d.getSpec().getReplicas())).containsExactly(1, 1);

        assertThat(cli("", "system", "restart").out()).isEqualTo("Develocity is now restarting.\n");
        assertThat(deployments().map(d -> d.getSpec().getTemplate().getMetadata().getAnnotations()))
            .allSatisfy(annotations -> assertThat(annotations).containsKey(RESTARTED_AT));
    }

    @Test
    void restartWithoutBackgroundProcessorRestartsTheApp() {
        // With the background processor deployment gone, restart must still succeed and annotate
        // the single remaining deployment.
        cluster.client().apps().deployments().withName("gradle-enterprise-app-background-processor").delete();

        assertThat(cli("", "system", "restart").exitCode()).isZero();
        assertThat(deployments().map(d -> d.getSpec().getTemplate().getMetadata().getAnnotations()))
            .singleElement().satisfies(annotations -> assertThat(annotations).containsKey(RESTARTED_AT));
    }

    @Test
    void resetSystemPasswordPostsTheNewPasswordToTheApp() {
        // Standard input gives the password and its repeat, one per line; the prompts print no
        // newline, so they run together in the output.
        Result result = cli("a new password\na new password\n", "system", "reset-system-password");

        assertThat(result).isEqualTo(new Result(0, "Enter new system user password: Repeat password: Done. Password reset.\n", ""));
        assertThat(cluster.app().systemPassword()).isEqualTo("a new password");
    }

    @Test
    void resetSystemPasswordAbortsOnBadInput() {
        // A whitespace-only password counts as empty: exit code 1, the message on standard error
        // and only the first prompt on standard output.
        assertThat(cli("  \n", "system", "reset-system-password")).isEqualTo(new Result(1, "Enter new system user password: ", "Password is empty. Aborted.\n"));
        // A five-character password is rejected on length alone, with no repeat line supplied.
        assertThat(cli("short\n", "system", "reset-system-password").err()).isEqualTo("Password must be at least 8 characters long. Aborted.\n");
        // The comparison is case-sensitive, and a missing repeat line at end of input also counts
        // as a mismatch.
        assertThat(cli("long enough\nlong Enough\n", "system", "reset-system-password").err()).isEqualTo("Passwords do not match. Aborted.\n");
        assertThat(cli("long enough\n", "system", "reset-system-password").err()).isEqualTo("Passwords do not match. Aborted.\n");
        // None of the failed attempts reaches the app, so its system password is still unset.
        assertThat(cluster.app().systemPassword()).isNull();
    }

    @Test
    void resetPasswordReportsTheAppsRejections() throws Exception {
        // The service is built directly so that its exceptions can be checked, not just the CLI's
        // messages.
        EnterpriseAppService app = new EnterpriseAppService(cluster.client(), new ClusterClient(cluster.client()));

        // The app's rejection carries the policy description at the end of the exception message.
        assertThatThrownBy(() -> app.resetPassword("short"))
            .isInstanceOf(PasswordPolicyException.class)
            .hasMessageEndingWith("requirements: Password must be at least 8 characters long.");

        // Overwriting the cluster's token file with a different token gets the request refused
        // with 401, reported as a ResetPasswordException.
        Files.writeString(cluster.tokenFile(), "another token");
        assertThatThrownBy(() -> app.resetPassword("long enough"))
            .isInstanceOf(ResetPasswordException.class)
            .hasMessageEndingWith("http code 401");
    }

    @Test
    void commandsInTheAppPodStreamTheirOutputAndExitWithTheirCode() {
        // Commands run in the app pod stream their output back to standard output.
        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(0, "Test notification sent to the system administrators.\n", ""));
        assertThat(cli("", "system", "disable-default-identity-provider")).isEqualTo(new Result(0, "Default identity provider disabled\n", ""));
        assertThat(cluster.app().defaultIdentityProviderEnabled()).isFalse();

        // Closing the cluster's app makes the pod commands fail: the CLI passes their exit code 7
        // through, test-notification prints nothing, and disable-default-identity-provider writes
        // its own error.
        cluster.app().close();

        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(7, "", ""));
        assertThat(cli("", "system", "disable-default-identity-provider"))
            .isEqualTo(new Result(7, "", "Error while trying to disable default identity provider\n"));
    }

    @Test
    void failsWhenTheAppPodIsMissing() {
        // Deleting the pods by component label leaves no app pod; the error names the namespace
        // searched and the exit code is 1.
        cluster.client().pods().withLabel("app.kubernetes.io/component", "enterprise-app").delete();

        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(1, "", "Error: No pod found in namespace 'builds'\n"));
    }

    @Test
    void supportBundleThroughTheOperatorAddsTheLocalActionsToItsZip(@TempDir Path dir) throws Exception {
        Path out = Files.createDirectory(dir.resolve("out dir"));
        // The directory name contains a space; the since time and the proxy-access flag are
        // checked later in the generation log.
        Result result = cli("", "support-bundle", "-d", out.toString(), "--since-time=2024-01-02T03:04:05Z", "--include-proxy-access-log");

        Path bundle = savedBundle(result);
        // Two actions run by the operator come first, then the local steps that add to the
        // downloaded bundle.
        assertThat(result.out()).startsWith("Executing action: 1/2\nCollecting cluster state\nCollected pods\nExecuting action: 2/2\nCollected services\n"
            + "Support bundle was successfully downloaded\nCapturing additional information\nSupport bundle generation completed\n");
        // The name holds the namespace, then eight digits of date and six of time.
        assertThat(bundle.getFileName().toString()).matches("support-bundle-builds-\\d{8}-\\d{6}\\.zip");
        // The operator's cluster files come first, then the locally added log, metrics and
        // manifest; entries keeps zip order, so this also checks order.
        assertThat(entries(bundle).keySet())
            .containsExactly("cluster/pods.txt", "cluster/services.txt", "support-bundle-generation.log", "metrics.zip", "manifest.json");
        // The log records the options given, each step's progress and the metrics action's message
        // about streams.
        assertThat(entries(bundle).get("support-bundle-generation.log"))
            .contains("since=2024-01-02T03:04:05Z", "includeProxyAccessLog=true", "metricsFetchMaxTime=PT30M", "Wrote cluster/pods.txt (5 pods)")
            .contains("Collected services", "MetricsAction can't be used with stream directly", "Wrote manifest.json");
    }

    @Test
    void supportBundleFallsBackToLocalGenerationWhenTheOperatorFails(@TempDir Path dir) throws Exception {
        // Without the operator pod the operator route fails and the CLI falls back to local
        // generation, whose bundle has no cluster entries.
        cluster.client().pods().withName("gradle-enterprise-operator-0").delete();

        Result result = cli("", "support-bundle", "-d", dir.toString());

        assertThat(result.out()).startsWith(
            "Failed to generate support bundle using Operator. Check Operator logs for details.\nFalling back to local support bundle generation.\n"
                + "Executing action: 1/2\nExecuting action: 2/2\n");
        assertThat(entries(savedBundle(result)).keySet()).containsExactly("metrics.zip", "manifest.json", "support-bundle-generation.log");
    }

    @Test
    void supportBundleWithoutOperatorRunsTheMetricsActionOfTheInstalledVersion(@TempDir Path dir) throws Exception {
        // --skip-operator goes straight to local generation; the manifest records namespace,
        // method and the installed version 2024.2.
        Map<String, String> manifest = entries(savedBundle(cli("", "support-bundle", "-d", dir.toString(), "--skip-operator")));
        assertThat(manifest.get("manifest.json")).contains("\"namespace\" : \"builds\"", "\"generationMethod\" : \"ADMIN_CLI_JAR\"",
            "\"name\" : \"develocity\",\n    \"version\" : \"2024.2\"", "\"type\" : \"metrics-victoria\"");
        // metrics.zip is a nested zip, so its value is the string form of its own entry map.
        assertThat(manifest.get("metrics.zip")).contains("statsd.txt", "requests.count 42");

        // installedVersion relabels the app deployment: 2023.4 and 2022.4 still yield a metrics
        // zip, while 2022.3 yields no metrics entry at all.
        installedVersion("2023.4");
        assertThat(entries(savedBundle(cli("", "support-bundle", "-d", dir.toString(), "--skip-operator"))).get("metrics.zip")).contains("statsd.txt");
        installedVersion("2022.4");
        assertThat(entries(savedBundle(cli("", "support-bundle", "-d", dir.toString(), "--skip-operator"))).get("metrics.zip")).contains("statsd.txt");
        installedVersion("2022.3");
        assertThat(entries(savedBundle(cli("", "support-bundle", "-d", dir.toString(), "--skip-operator"))).keySet())
            .containsExactly("manifest.json", "support-bundle-generation.log");

        // Without the gradle-metrics service, version 2024.1 falls back to downloading
        // metrics.tar, reported in verbose output and in the log.
        cluster.client().services().withName("gradle-metrics").delete();
        installedVersion("2024.1");
        Result verbose = cli("", "support-bundle", "-d", dir.toString(), "--skip-operator", "--verbose");
        assertThat(verbose.out()).contains("Fallback to metrics.tar download");
        Map<String, String> tar = entries(savedBundle(verbose));
        assertThat(tar.keySet()).containsExactly("metrics.tar", "manifest.json", "support-bundle-generation.log");
        // The tar is read as ISO-8859-1 text, so both its entry names and file contents appear in
        // the string.
        assertThat(tar.get("metrics.tar")).contains("./statsd.txt", "build.scans.received 7");
        assertThat(tar.get("support-bundle-generation.log")).contains("Fallback to metrics.tar download");

        // For 2023.1, with the service still deleted, metrics.zip is still listed and the log
        // records the missing service instead of a fallback.
        installedVersion("2023.1");
        Map<String, String> failed = entries(savedBundle(cli("", "support-bundle", "-d", dir.toString(), "--skip-operator")));
        assertThat(failed.keySet()).containsExactly("metrics.zip", "manifest.json", "support-bundle-generation.log");
        assertThat(failed.get("support-bundle-generation.log")).contains("Error while running action with output path 'metrics.zip", "Service gradle-metrics not found");
    }

    @Test
    void supportBundleOptions(@TempDir Path dir) throws Exception {
        // A zero fetch time skips the metrics download, which verbose mode reports.
        Result verbose = cli("", "support-bundle", "-d", dir.toString(), "--skip-operator", "--verbose", "--fetch-metrics-max-time=PT0S");
        assertThat(verbose.out()).contains("Skipping metrics download because fetch-metrics-max-time is set to 0\n");
        installedVersion("2023.1");
        // With a zero fetch time no metrics entry is written at all.
        Result noMetrics = cli("", "support-bundle", "-d", dir.toString(), "--skip-operator", "--fetch-metrics-max-time=PT0S");
        assertThat(entries(savedBundle(noMetrics)).keySet()).containsExactly("manifest.json", "support-bundle-generation.log");

        // A missing directory fails with exit code 1 and a two-line message on standard error.
        assertThat(cli("", "support-bundle", "-d", dir.resolve("missing").toString(), "--skip-operator"))
            .isEqualTo(new Result(1, "", "Destination directory " + dir.resolve("missing") + " doesn't exist.\nYou should provide an existing directory.\n"));
        Path file = Files.createFile(dir.resolve("file"));
        // A path that exists but is a file gets its own message.
        assertThat(cli("", "support-bundle", "-d", file.toString(), "--skip-operator").err())
            .isEqualTo("Destination " + file + " is not a directory.\nYou should provide a directory.\n");

        // The destination "~" resolves to user.home, so the test points user.home at the temporary
        // directory and restores it in finally, because the property is shared by the whole JVM.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            assertThat(savedBundle(cli("", "support-bundle", "-d", "~", "--skip-operator")).getParent()).isEqualTo(dir);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /**
     * Sets the version label on the app deployment, which, per the tests above, decides how the
     * local bundle fetches metrics.
     */
    private void installedVersion(String version) {
        cluster.client().apps().deployments().withName("gradle-enterprise-app")
            .edit(deployment -> {
                deployment.getMetadata().getLabels().put(Installation.VERSION_LABEL, version);
                return deployment;
            });
    }

    private static Path savedBundle(Result result) {
        // Standard error serves as the failure description, so a failed run shows why it failed.
        assertThat(result.exitCode()).as(result.err()).isZero();
        List<String> lines = result.out().lines().toList();
        // The last output line must announce the saved bundle; its path follows the fixed prefix.
        assertThat(lines.getLast()).startsWith("Support bundle saved to ");
        return Path.of(lines.getLast().substring("Support bundle saved to ".length()));
    }

    private static Map<String, String> entries(Path zip) throws IOException {
        try (InputStream in = Files.newInputStream(zip)) {
            return entries(in);
        }
    }

    /**
     * The zip's entries in order, each with its content (a zip inside with its entries).
     */
    private static Map<String, String> entries(InputStream zip) throws IOException {
        // LinkedHashMap keeps entries in zip order, which containsExactly checks.
        Map<String, String> entries = new LinkedHashMap<>();
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry.
            byte[] content = in.readAllBytes();
            // Nested .zip entries become the string form of their own entry map; other entries
            // decode as ISO-8859-1, which maps every byte to a character.
            entries.put(entry.getName(), entry.getName().endsWith(".zip")
                ? entries(new ByteArrayInputStream(content)).toString()
                : new String(content, StandardCharsets.ISO_8859_1));
        }
        return entries;
    }

    private Stream<Deployment> deployments() {
        return cluster.client().apps().deployments().list().getItems().stream();
    }

    private Result cli(String input, String... args) {
        // The JVM's standard streams, kept so they can be put back after the run.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Auto-flush pushes printed output into the buffers before they are read.
            System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
            // The cluster's kubeconfig is appended after the test's arguments, so each command
            // targets the test cluster; run returns the exit code recorded in the Result.
            int exitCode = AdminCli.run(Stream.concat(Stream.of(args), Stream.of("--kubeconfig", cluster.kubeconfig().toString())).toArray(String[]::new));
            return new Result(exitCode, stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8));
        } finally {
            // Restored in finally, so a failing run can't leave later tests writing into these
            // buffers.
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Record equality compares all three fields, so one assertion checks code, output and errors
     * together.
     */
    private record Result(int exitCode, String out, String err) {
    }
}
