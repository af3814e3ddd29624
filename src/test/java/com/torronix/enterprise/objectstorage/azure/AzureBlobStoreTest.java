/*
 * Runs the Azure Blob object store end to end. It starts an Azurite blob emulator process on a
 * free port, then starts the example server with an azureBlobStore section aimed at that port, and
 * drives the ObjectStore from the server's injector. start fills the static state (process, port,
 * server, store) that every test shares, and stop tears it down. Helpers write the YAML config,
 * build a direct container client for checking effects from outside the store, and run promises in
 * an ExecHarness.
 */
package com.torronix.enterprise.objectstorage.azure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockListType;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.torronix.enterprise.objectstorage.ObjectMetadata;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.enterprise.objectstorage.TimingObjectStore;
import com.torronix.enterprise.objectstorage.UnconfiguredObjectStore;
import com.torronix.ratpack.server.ExampleServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ratpack.exec.ExecResult;
import ratpack.exec.Promise;
import ratpack.http.client.ReceivedResponse;
import ratpack.server.RatpackServer;
import ratpack.stream.Streams;
import ratpack.test.ServerBackedApplicationUnderTest;
import ratpack.test.exec.ExecHarness;

import reactor.core.publisher.Flux;

/**
 * The Azure store as the example server joins it, against Azurite (installed in .azurite by .ci/run, started here).
 */
class AzureBlobStoreTest {

    /**
     * Goes into every connection string, both the server's config and the direct container client
     * used for checks.
     */
    static final String ACCOUNT_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Static state below is set once by start and shared by all tests in the class.
     */
    static Process azurite;
    static int port;
    static Server app;
    static ObjectStore store;

    @BeforeAll
    static void start() throws Exception {
        File azuriteBin = new File(".azurite/node_modules/.bin/azurite-blob");
        // Fails early with an install hint when the Azurite binary is not present.
        assertThat(azuriteBin).as("Azurite, installed by: npm install --prefix .azurite azurite@3.37.0").exists();
        // Binding port 0 and closing the socket at once yields a free port number to hand to
        // Azurite.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(Path.of("target"));
        // In-memory persistence means each run starts with an empty account; stdout and stderr
        // both go to target/azurite.log, whose directory the line above creates.
        azurite = new ProcessBuilder(azuriteBin.getPath(), "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
            "--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry", "--silent")
            .redirectErrorStream(true).redirectOutput(new File("target/azurite.log")).start();
        // Polls by connecting every 100 ms until the port accepts; after 300 failed tries (about
        // 30 s) the assertion fails and points at the log.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertThat(i).as("Azurite started, see target/azurite.log").isLessThan(300);
                Thread.sleep(100);
            }
        }
        // server() supplies the first key's indent, so each later key here carries its own two
        // spaces. streamBufferSize 1000 and maxResultsPerPage 2 give the chunk sizes and page
        // sizes asserted in the first test; blockSize 8 MiB and maxConcurrency 2 serve the
        // large-stream test.
        app = server("containerName: store\n  createContainer: true\n  streamBufferSize: 1000\n  maxResultsPerPage: 2\n  blockSize: 8388608\n  maxConcurrency: 2");
        store = app.get(TypeLiteral.get(ObjectStore.class));
        // Waits up to 100 × 100 ms for the store container to exist before any test runs; the loop
        // ends without failing if it never appears.
        for (int i = 0; i < 100 && !container("store").exists(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        // Closing the application under test also stops the Ratpack server it wraps.
        app.close();
        azurite.destroy();
    }

    /**
     * The account name appears both as AccountName and as the first path segment of BlobEndpoint,
     * on plain http against the loopback address.
     */
    static String connectionString(int blobPort) {
        return "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" + ACCOUNT_KEY
            + ";BlobEndpoint=http://127.0.0.1:" + blobPort + "/devstoreaccount1;";
    }

    /**
     * Pairs a Ratpack server with the application-under-test wrapper that drives it over HTTP;
     * close stops both.
     */
    record Server(RatpackServer server, ServerBackedApplicationUnderTest app) implements AutoCloseable {
        Server(Path config) throws Exception {
            // Passes null so that the canonical constructor creates the wrapper.
            this(ExampleServer.create(config), null);
        }

        Server(RatpackServer server, ServerBackedApplicationUnderTest app) {
            this.server = server;
            this.app = app == null ? ServerBackedApplicationUnderTest.of(server) : app;
            // getAddress starts the server, so it is running before get or health is called.
            this.app.getAddress();
        }

        <T> T get(TypeLiteral<T> type) {
            // Pulls the Guice Injector from the server registry so that tests can ask for any
            // binding by type literal, including generic maps; orElseThrow relies on the server
            // having started in the constructor.
            return server.getRegistry().orElseThrow().get(Injector.class).getInstance(Key.get(type));
        }

        /**
         * GET on the server's health route, whose body holds one status line per check.
         */
        ReceivedResponse health() {
            return app.getHttpClient().get("health");
        }

        @Override
        public void close() {
            app.close();
        }
    }

    /**
     * Each call writes a new temp YAML file; azureSection must start with a key, since it follows
     * the two-space indent in this template.
     */
    static Server server(String azureSection) throws Exception {
        Path config = Files.createTempFile("azure", ".yml");
        Files.writeString(config, "azureBlobStore:\n  connectionString: \"" + connectionString(port) + "\"\n  " + azureSection + "\n");
        return new Server(config);
    }

    /**
     * Client that bypasses the store, used to check containers and committed blocks from outside.
     */
    static BlobContainerClient container(String name) {
        return new BlobServiceClientBuilder().connectionString(connectionString(port)).buildClient().getBlobContainerClient(name);
    }

    /**
     * Runs the promise in a fresh execution, blocks until it resolves, and rethrows its failure.
     */
    static <T> T await(Promise<T> promise) throws Exception {
        return ExecHarness.yieldSingle(e -> promise).getValueOrThrow();
    }

    /**
     * Decodes and then releases in finally, so every buffer the store returns is released even if
     * decoding throws.
     */
    static String text(ByteBuf buf) {
        try {
            return buf.toString(UTF_8);
        } finally {
            buf.release();
        }
    }

    static ByteBuf buf(String text) {
        // copiedBuffer allocates a new unpooled buffer that the store takes over.
        return Unpooled.copiedBuffer(text, UTF_8);
    }

    @Test
    void storeWritesReadsListsAndDeletesBlobs() throws Exception {
        assertThat(store).isInstanceOf(TimingObjectStore.class);
        assertThat(store.isConfigured()).isTrue();
        assertThat(store.getDescription()).isEqualTo("Azure Blob Storage - store container");
        ExecHarness.executeSingle(e -> store.write("a/one", buf("first")));
        // Requests 0, 1 and 2 each yield 1200 bytes; at request 3 the null value ends the stream,
        // for 3600 bytes in total.
        ExecHarness.executeSingle(e -> store.writeStream("a/two", Streams.flatYield(r -> Promise.value(r.getRequestNum() < 3 ? buf("x".repeat(1200)) : null))));
        ExecHarness.executeSingle(e -> store.write("a/three", buf("3")));

        assertThat(text(await(store.read("a/one")))).isEqualTo("first");
        assertThat(await(store.exists("a/two"))).isTrue();
        List<ByteBuf> chunks = Flux.from(store.readStream("a/two")).collectList().block();
        // Reads come back in streamBufferSize pieces, whatever the write pieces were: 3600 bytes
        // give 1000, 1000, 1000 and 600.
        assertThat(chunks).extracting(ByteBuf::readableBytes).containsExactly(1000, 1000, 1000, 600);
        chunks.forEach(ByteBuf::release);
        ObjectMetadata metadata = await(store.getMetadata("a/two"));
        assertThat(metadata.key()).isEqualTo("a/two");
        assertThat(metadata.size()).isEqualTo(3600);

        // Pages of maxResultsPerPage.
        assertThat(Flux.from(store.listKeys("a/")).collectList().block()).containsExactly(List.of("a/one", "a/three"), List.of("a/two"));
        // Metadata listing pages the same three keys in twos; the second page holds only a/two,
        // with its 3600-byte size.
        assertThat(Flux.from(store.listObjects("a/")).collectList().block()).hasSize(2)
            .element(1).asList().extracting("key", "size").containsExactly(tuple("a/two", 3600L));

        assertThat(await(store.delete("a/one"))).isTrue();
        assertThat(await(store.exists("a/one"))).isFalse();
        // deleteAll maps a missing key to false, unlike delete, which returns true for a missing
        // blob (see missingBlobIsNotFound).
        assertThat(await(store.deleteAll(List.of("a/two", "a/three", "a/missing"))))
            .isEqualTo(Map.of("a/two", true, "a/three", true, "a/missing", false));
        // An empty prefix listing still emits one page, and that page is empty.
        assertThat(Flux.from(store.listKeys("a/")).collectList().block()).containsExactly(List.of());
    }

    @Test
    void streamAboveTheSingleUploadSizeIsUploadedInBlocksOfTheConfiguredSize() throws Exception {
        // One zeroed MiB array is shared by every piece, since wrappedBuffer wraps it without
        // copying.
        byte[] mebibyte = new byte[1024 * 1024];
        // Requests 0 to 259 yield 260 MiB before the null ends the stream.
        ExecHarness.executeSingle(e -> store.writeStream("big", Streams.flatYield(r -> Promise.value(r.getRequestNum() < 260 ? Unpooled.wrappedBuffer(mebibyte) : null))));
        assertThat(await(store.getMetadata("big")).size()).isEqualTo(260L * 1024 * 1024);
        // 260 MiB in 8 MiB blocks gives 32 full blocks (256 MiB) plus a 4 MiB tail, 33 committed
        // blocks, read straight from the service.
        assertThat(container("store").getBlobClient("big").getBlockBlobClient().listBlocks(BlockListType.COMMITTED).getCommittedBlocks())
            .extracting(Block::getSizeLong).hasSize(33).containsOnly(8L * 1024 * 1024, 4L * 1024 * 1024);
        assertThat(await(store.delete("big"))).isTrue();
    }

    @Test
    void missingBlobIsNotFound() throws Exception {
        // yieldSingle keeps the failure in the ExecResult instead of throwing it, so the exception
        // can be inspected.
        ExecResult<ByteBuf> read = ExecHarness.yieldSingle(e -> store.read("missing"));
        assertThat(read.getThrowable()).isInstanceOf(ObjectNotFoundException.class).hasMessageContaining("'missing'");
        ExecResult<ObjectMetadata> metadata = ExecHarness.yieldSingle(e -> store.getMetadata("missing"));
        assertThat(metadata.getThrowable()).isInstanceOf(ObjectNotFoundException.class);
        // The streaming read fails with the same exception type, surfaced through blockLast.
        assertThatThrownBy(() -> Flux.from(store.readStream("missing")).blockLast()).isInstanceOf(ObjectNotFoundException.class);
        // A missing blob still counts as deleted.
        assertThat(await(store.delete("missing"))).isTrue();
    }

    @Test
    void containerIsCreatedOnStartAndHealthy() {
        assertThat(container("store").exists()).isTrue();
        // app here is the shared server that start created, not the record's field.
        ReceivedResponse health = app.health();
        assertThat(health.getBody().getText()).isEqualTo("ObjectStoreConnectionStatus : HEALTHY\n");
    }

    @Test
    void preSignableStoreRefusesWritesAndDeletesAndReportsAMissingContainer() throws Exception {
        // Second server on the same emulator, whose container "signed" is never created;
        // preSignable makes writes and deletes throw PresignDisabledException straight away
        // instead of returning a failed promise.
        try (Server signed = server("containerName: signed\n  preSignable: true")) {
            ObjectStore preSignable = signed.get(TypeLiteral.get(ObjectStore.class));
            assertThatThrownBy(() -> preSignable.write("k", Unpooled.EMPTY_BUFFER)).isInstanceOf(PresignDisabledException.class);
            assertThatThrownBy(() -> preSignable.delete("k")).isInstanceOf(PresignDisabledException.class);
            assertThatThrownBy(() -> preSignable.deleteAll(List.of("k"))).isInstanceOf(PresignDisabledException.class);
            // Unlike the shared server, this configuration does not create its container.
            assertThat(container("signed").exists()).isFalse();

            ReceivedResponse health = signed.health();
            // A missing container turns the health route to 503, and the body carries the
            // service's error code.
            assertThat(health.getStatusCode()).isEqualTo(503);
            assertThat(health.getBody().getText()).startsWith("ObjectStoreConnectionStatus : UNHEALTHY [Error code: ContainerNotFound - ");
        }
    }

    @Test
    void withoutTheSectionTheStoreIsUnconfigured() throws Exception {
        // The shipped config has no azureBlobStore section.
        try (Server shipped = new Server(Path.of("config/application.yml"))) {
            assertThat(shipped.get(TypeLiteral.get(ObjectStore.class))).isSameAs(UnconfiguredObjectStore.INSTANCE);
            // With no store configured, the health route returns an empty body.
            assertThat(shipped.health().getBody().getText()).isEmpty();
        }
    }

    @Test
    void verificationFactoryListsOneBlobOfTheGivenContainer() throws Exception {
        // Verification factories are keyed by store type; AzureBlobStore.NAME selects the Azure
        // one.
        ObjectStoreOperationFactory factory = app.get(new TypeLiteral<Map<ObjectStoreType, ObjectStoreOperationFactory>>() { }).get(AzureBlobStore.NAME);
        ImmutableAzureBlobStorageConfig config = ImmutableAzureBlobStorageConfig.builder().setConnectionString(connectionString(port)).setContainerName("store").build();
        // executeSingle rethrows any failure, so getting past this line shows the container
        // answered.
        ExecHarness.executeSingle(e -> factory.create(config));

        // withContainerName copies the config with only the container changed; the failure message
        // starts with the service error code and HTTP status.
        assertThatThrownBy(() -> ExecHarness.executeSingle(e -> factory.create(config.withContainerName("nope"))))
            .hasMessageStartingWith("Error code: ContainerNotFound - Status code 404");
    }
}
