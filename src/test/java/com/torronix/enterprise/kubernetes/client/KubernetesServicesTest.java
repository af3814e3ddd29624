/*
 * Builds the app and background processor services from their Guice modules against a test
 * Kubernetes cluster, located through the kubeconfig system property, and checks what they report.
 * License details are read from the app pod; once that pod is gone the provider returns an empty
 * issuer and text naming the exception. The background processor service lists its pods, picks the
 * ready ones, sends a request to each, and reports itself undeployed after its deployment is
 * deleted.
 */
package com.torronix.enterprise.kubernetes.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.torronix.enterprise.kubernetes.client.app.EnterpriseAppModule;
import com.torronix.enterprise.kubernetes.client.app.LicenseDetailsProvider;
import com.torronix.enterprise.kubernetes.client.backgroundprocessor.BackgroundProcessorModule;
import com.torronix.enterprise.kubernetes.client.backgroundprocessor.BackgroundProcessorOperations;
import com.torronix.enterprise.kubernetes.client.exception.PodNotFoundException;
import com.torronix.ratpack.exec.harness.ExecHarnessSupport;
import com.torronix.ratpack.http.client.HttpClientModule;
import com.torronix.stubs.kubernetes.KubernetesStandIn;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.util.ParallelBatch;
import ratpack.http.client.HttpClient;

/**
 * The services as the server side gets them: from the modules, on the cluster the usual client configuration names.
 */
class KubernetesServicesTest {

    private KubernetesStandIn cluster;
    private Injector injector;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        cluster = KubernetesStandIn.start(dir.resolve("kubeconfig"));
        // Set before the injector is created, for the modules' Kubernetes client; cleared after
        // each test because system properties are shared by the whole JVM.
        System.setProperty("kubeconfig", cluster.kubeconfig().toString());
        // The modules bind no ObjectMapper themselves, since Guice would refuse a second binding,
        // so the test supplies one.
        injector = Guice.createInjector(new EnterpriseAppModule(), new BackgroundProcessorModule(),
            binder -> binder.bind(ObjectMapper.class).toInstance(new ObjectMapper()));
    }

    @AfterEach
    void stop() {
        System.clearProperty("kubeconfig");
        cluster.close();
    }

    @Test
    void licenseDetailsComeFromTheAppPod() throws Exception {
        LicenseDetailsProvider licenses = injector.getInstance(LicenseDetailsProvider.class);

        assertThat(licenses.getIssuedTo()).contains("Example Org");
        assertThat(licenses.getLicenseSummary()).isEqualTo("Issued to: Example Org");
        // The raw text must match the licences file the test cluster serves, exactly.
        assertThat(licenses.getRawLicenses()).isEqualTo(Files.readString(Path.of("stubs/kubernetes/licenses.json")));

        // With the app pod deleted the provider does not throw: it gives no issuer and starts its
        // text results with the PodNotFoundException class name.
        cluster.client().pods().withLabel("app.kubernetes.io/component", "enterprise-app").delete();

        assertThat(licenses.getIssuedTo()).isEmpty();
        assertThat(licenses.getLicenseSummary()).startsWith(PodNotFoundException.class.getName());
        assertThat(licenses.getRawLicenses()).startsWith(PodNotFoundException.class.getName());
    }

    @Test
    void backgroundProcessorServiceFindsAndRequestsItsReadyPods() {
        BackgroundProcessorOperations backgroundProcessor = injector.getInstance(BackgroundProcessorOperations.class);

        assertThat(backgroundProcessor.isDeployed()).isTrue();
        // Two background processor pods exist but only the -0 pod is ready.
        assertThat(backgroundProcessor.getPods()).hasSize(2);
        assertThat(backgroundProcessor.getReadyPods()).singleElement()
            .satisfies(pod -> assertThat(pod.getMetadata().getName()).isEqualTo("gradle-enterprise-app-background-processor-0"));
        // Each ready pod's http port is forwarded on the loopback address; the stand-in relays it to the app endpoints,
        // which want a token.
        List<String> statuses = ExecHarnessSupport.yieldWith(new HttpClientModule(), HttpClient.class, http -> backgroundProcessor
            .requestReadyPods(uri -> http.get(URI.create(uri + "/info/secure/licenses")).map(response -> uri.getHost() + " " + response.getStatusCode()))
            .flatMap(requests -> ParallelBatch.of(requests).yield()));
        assertThat(statuses).containsExactly("127.0.0.1 401");

        cluster.client().apps().deployments().withName("gradle-enterprise-app-background-processor").delete();

        // isDeployed reads the cluster on every call, so the deletion shows at once.
        assertThat(backgroundProcessor.isDeployed()).isFalse();
    }
}
