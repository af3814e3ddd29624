package com.torronix.enterprise.admincli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppService;
import com.torronix.enterprise.kubernetes.client.app.PasswordPolicyException;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.exception.ResetPasswordException;
import com.torronix.stubs.kubernetes.KubernetesStandIn;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCliTest {

    private static final String RESTARTED_AT = "kubectl.kubernetes.io/restartedAt";

    private KubernetesStandIn cluster;

    @BeforeEach
    void startCluster(@TempDir Path dir) throws Exception {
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

        cluster.client().secrets().withName(EnterpriseAppService.DEFAULT_PASSWORD_SECRET_NAME).delete();

        assertThat(cli("", "system", "get-default-system-password").out())
            .isEqualTo("No default password - a password was configured using unattended configuration.\n");
    }

    @Test
    void stopStartAndRestartChangeTheDeployments() {
        assertThat(cli("", "system", "stop")).isEqualTo(new Result(0, "Develocity successfully stopped.\n", ""));
        assertThat(deployments().map(d -> d.getSpec().getReplicas())).containsExactly(0, 0);

        assertThat(cli("", "system", "start").out()).startsWith("Develocity successfully started.");
        assertThat(deployments().map(d -> d.getSpec().getReplicas())).containsExactly(1, 1);

        assertThat(cli("", "system", "restart").out()).isEqualTo("Develocity is now restarting.\n");
        assertThat(deployments().map(d -> d.getSpec().getTemplate().getMetadata().getAnnotations()))
            .allSatisfy(annotations -> assertThat(annotations).containsKey(RESTARTED_AT));
    }

    @Test
    void restartWithoutBackgroundProcessorRestartsTheApp() {
        cluster.client().apps().deployments().withName("gradle-enterprise-app-background-processor").delete();

        assertThat(cli("", "system", "restart").exitCode()).isZero();
        assertThat(deployments().map(d -> d.getSpec().getTemplate().getMetadata().getAnnotations()))
            .singleElement().satisfies(annotations -> assertThat(annotations).containsKey(RESTARTED_AT));
    }

    @Test
    void resetSystemPasswordPostsTheNewPasswordToTheApp() {
        Result result = cli("a new password\na new password\n", "system", "reset-system-password");

        assertThat(result).isEqualTo(new Result(0, "Enter new system user password: Repeat password: Done. Password reset.\n", ""));
        assertThat(cluster.app().systemPassword()).isEqualTo("a new password");
    }

    @Test
    void resetSystemPasswordAbortsOnBadInput() {
        assertThat(cli("  \n", "system", "reset-system-password")).isEqualTo(new Result(1, "Enter new system user password: ", "Password is empty. Aborted.\n"));
        assertThat(cli("short\n", "system", "reset-system-password").err()).isEqualTo("Password must be at least 8 characters long. Aborted.\n");
        assertThat(cli("long enough\nlong Enough\n", "system", "reset-system-password").err()).isEqualTo("Passwords do not match. Aborted.\n");
        assertThat(cli("long enough\n", "system", "reset-system-password").err()).isEqualTo("Passwords do not match. Aborted.\n");
        assertThat(cluster.app().systemPassword()).isNull();
    }

    @Test
    void resetPasswordReportsTheAppsRejections() throws Exception {
        EnterpriseAppService app = new EnterpriseAppService(cluster.client(), new ClusterClient(cluster.client()));

        assertThatThrownBy(() -> app.resetPassword("short"))
            .isInstanceOf(PasswordPolicyException.class)
            .hasMessageEndingWith("requirements: Password must be at least 8 characters long.");

        Files.writeString(cluster.tokenFile(), "another token");
        assertThatThrownBy(() -> app.resetPassword("long enough"))
            .isInstanceOf(ResetPasswordException.class)
            .hasMessageEndingWith("http code 401");
    }

    @Test
    void commandsInTheAppPodStreamTheirOutputAndExitWithTheirCode() {
        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(0, "Test notification sent to the system administrators.\n", ""));
        assertThat(cli("", "system", "disable-default-identity-provider")).isEqualTo(new Result(0, "Default identity provider disabled\n", ""));
        assertThat(cluster.app().defaultIdentityProviderEnabled()).isFalse();

        cluster.app().close();

        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(7, "", ""));
        assertThat(cli("", "system", "disable-default-identity-provider"))
            .isEqualTo(new Result(7, "", "Error while trying to disable default identity provider\n"));
    }

    @Test
    void failsWhenTheAppPodIsMissing() {
        cluster.client().pods().withLabel("app.kubernetes.io/component", "enterprise-app").delete();

        assertThat(cli("", "system", "test-notification")).isEqualTo(new Result(1, "", "Error: No pod found in namespace 'develocity'\n"));
    }

    private Stream<Deployment> deployments() {
        return cluster.client().apps().deployments().list().getItems().stream();
    }

    private Result cli(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
            int exitCode = AdminCli.run(Stream.concat(Stream.of(args), Stream.of("--kubeconfig", cluster.kubeconfig().toString())).toArray(String[]::new));
            return new Result(exitCode, stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8));
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
    }

    private record Result(int exitCode, String out, String err) {
    }
}
