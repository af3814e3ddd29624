// Stand-in for a Kubernetes cluster running one installation, for tests and local runs of the admin CLI: fabric8's
// mock API server (CRUD mode) on 127.0.0.1, seeded from stubs/kubernetes/installation.yaml; pod exec runs the command on
// this machine with the pod's environment (and /opt/gradle in the command mapped to the pods' file system, a temporary
// directory), port-forward relays to local ports where stand-ins of the in-cluster endpoints listen (AppEndpoints,
// SupportBundleServices). It writes a kubeconfig for the CLI.
package com.torronix.stubs.kubernetes;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.http.Dispatcher;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class KubernetesStandIn implements AutoCloseable {

    public static final String NAMESPACE = "builds";
    /** The app container's port named {@code http}, as installation.yaml declares it. */
    public static final int APP_HTTP_PORT = 8080;

    // The mock server logs every request at INFO; the logger is held so that its level stays set.
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger("io.fabric8.mockwebserver");

    static {
        MOCK_SERVER_LOG.setLevel(Level.WARNING);
    }

    private static final Pattern POD_STREAM = Pattern.compile("/api/v1/namespaces/([^/]+)/pods/([^/?]+)/(exec|portforward)\\?(.*)");

    private final KubernetesMockServer server;
    private final KubernetesClient client;
    private final AppEndpoints app;
    private final SupportBundleServices supportBundleServices;
    private final Path home;
    private final Path kubeconfig;
    private final Map<String, String> podEnvironment = new HashMap<>();
    private final Map<Integer, Integer> relays = new ConcurrentHashMap<>();

    private KubernetesStandIn(Path seed, Path kubeconfig) throws IOException {
        home = Files.createTempDirectory("kubernetes-stand-in");
        Path tokenFile = home.resolve("local-token");
        Files.writeString(tokenFile, UUID.randomUUID() + "\n");
        app = new AppEndpoints(tokenFile);
        // In the pod, the app's local endpoints are on localhost:8086; curl reads this config from CURL_HOME.
        Files.writeString(home.resolve(".curlrc"), "connect-to = \"localhost:8086:127.0.0.1:" + app.port() + "\"\n");
        podEnvironment.put("GEAPP_LOCAL_TOKEN__TOKEN_PATH", tokenFile.toString());
        podEnvironment.put("CURL_HOME", home.toString());
        relay(APP_HTTP_PORT, app.port());

        KubernetesCrudDispatcher crud = new KubernetesCrudDispatcher();
        server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Matcher stream = POD_STREAM.matcher(request.getPath());
                if (!stream.matches()) {
                    MockResponse response = crud.dispatch(request);
                    return response.getWebSocketListener() == null
                        ? response
                        : response.withWebSocketUpgrade(PodStreams.closedOffEventLoop(response.getWebSocketListener()));
                }
                if (crud.handleGet("/api/v1/namespaces/" + stream.group(1) + "/pods/" + stream.group(2)).code() != 200) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(stream.group(3).equals("exec")
                    ? PodStreams.exec(stream.group(4), podEnvironment, home)
                    : PodStreams.portForward(stream.group(4), relays));
            }
        }, false);
        server.init(InetAddress.getLoopbackAddress(), 0);
        client = server.createClient().inNamespace(NAMESPACE);
        try (InputStream in = Files.newInputStream(seed)) {
            for (HasMetadata item : client.load(in).items()) {
                client.resource(item).create();
            }
        }
        supportBundleServices = new SupportBundleServices(client, home);
        relay(SupportBundleServices.OPERATOR_PORT, supportBundleServices.operatorPort());
        relay(SupportBundleServices.METRICS_SUPPORT_PORT, supportBundleServices.metricsPort());
        this.kubeconfig = kubeconfig;
        Files.writeString(kubeconfig, """
            apiVersion: v1
            kind: Config
            clusters:
            - name: stand-in
              cluster:
                server: http://127.0.0.1:%d
            users:
            - name: stand-in
              user:
                token: stand-in
            contexts:
            - name: stand-in
              context:
                cluster: stand-in
                user: stand-in
                namespace: %s
            current-context: stand-in
            """.formatted(server.getPort(), NAMESPACE));
    }

    /**
     * Starts the stand-in seeded from stubs/kubernetes/installation.yaml (run from the project directory) and writes
     * its kubeconfig to the given file.
     */
    public static KubernetesStandIn start(Path kubeconfig) throws IOException {
        return new KubernetesStandIn(Path.of("stubs/kubernetes/installation.yaml"), kubeconfig);
    }

    /**
     * Forwards of any pod's {@code podPort} go to {@code localPort} on 127.0.0.1.
     */
    public void relay(int podPort, int localPort) {
        relays.put(podPort, localPort);
    }

    public KubernetesClient client() {
        return client;
    }

    public AppEndpoints app() {
        return app;
    }

    public Path kubeconfig() {
        return kubeconfig;
    }

    /**
     * The file the app pod's local token is read from.
     */
    public Path tokenFile() {
        return Path.of(podEnvironment.get("GEAPP_LOCAL_TOKEN__TOKEN_PATH"));
    }

    @Override
    public void close() {
        client.close();
        server.destroy();
        app.close();
        supportBundleServices.close();
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs until stopped: {@code KubernetesStandIn [kubeconfig file]} (default target/stand-in-kubeconfig).
     */
    public static void main(String[] args) throws Exception {
        Path kubeconfig = Path.of(args.length > 0 ? args[0] : "target/stand-in-kubeconfig").toAbsolutePath();
        KubernetesStandIn standIn = start(kubeconfig);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("Kubernetes stand-in running; kubeconfig: " + kubeconfig);
        Thread.currentThread().join();
    }
}
