/*
 * Tests the Google Cloud Storage object store through the example server against a local
 * GcsStandIn server. The class starts GcsStandIn once, creates the bucket "bucket" and a service
 * account whose JSON goes into every config section. Each test writes its own application.yml into
 * a per-test temp dir, starts a server, and takes the store, pre-signer or verification factories
 * from its injector. stopServer stops that server after each test. send talks to GcsStandIn over a
 * raw socket so that pre-signed URLs can be used with chosen headers.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.cloud.storage.StorageException;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.torronix.enterprise.objectstorage.HealthCheckStatus;
import com.torronix.enterprise.objectstorage.ObjectMetadata;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.enterprise.objectstorage.TimingObjectStore;
import com.torronix.enterprise.objectstorage.UnconfiguredObjectStore;
import com.torronix.ratpack.server.ExampleServer;
import com.torronix.stubs.gcs.GcsStandIn;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.Promise;
import ratpack.server.RatpackServer;
import ratpack.stream.Streams;
import ratpack.test.exec.ExecHarness;
import ratpack.test.ServerBackedApplicationUnderTest;

/**
 * The example server with a googleCloudStorage section pointing at the stand-in, its service account's key made here.
 */
class GoogleCloudStorageTest {

    /**
     * Shared by all tests; started before the first test and closed after the last one.
     */
    static GcsStandIn gcs;
    /**
     * Service account JSON from GcsStandIn, placed single-quoted into each generated YAML section.
     */
    static String account;
    /**
     * A new directory per test, because JUnit makes a new instance for each test method.
     */
    @TempDir
    Path dir;
    /**
     * Server of the current test; stopServer stops it after the test.
     */
    RatpackServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Only "bucket" is created, so tests use "missing" to get a bucket that does not exist.
        gcs = GcsStandIn.start(0);
        gcs.createBucket("bucket");
        account = gcs.newServiceAccount("store@test.iam.gserviceaccount.com");
    }

    @AfterAll
    static void stopStandIn() {
        gcs.close();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Stays null when the test never got as far as assigning a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server's injector: its registry would also answer a store type with the GCS store bound under its own class.
     */
    Injector start(String section) throws Exception {
        // Port 0 lets the server bind any free port; the file name is the same each time, in a
        // different dir per test.
        Path config = dir.resolve("application.yml");
        Files.writeString(config, "server:\n  port: 0\n" + section);
        server = ExampleServer.create(config);
        server.start();
        return server.getRegistry().orElseThrow().get(Injector.class);
    }

    /**
     * Lines passed in extra must be indented by two spaces to stay inside the googleCloudStorage
     * section.
     */
    static String section(String bucket, String extra) {
        return "googleCloudStorage:\n  host: " + gcs.url() + "\n  bucket: " + bucket + "\n  credentials:\n    type: SERVICE_ACCOUNT\n"
            + "    serviceAccountJson: '" + account + "'\n" + extra;
    }

    /**
     * Takes a Callable so the promise is built inside the harness execution, not on the test
     * thread.
     */
    static <T> T await(java.util.concurrent.Callable<Promise<T>> promise) throws Exception {
        return ExecHarness.yieldSingle(e -> promise.call()).getValueOrThrow();
    }

    static ByteBuf bytes(String text) {
        return Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
    }

    /**
     * Decodes, then releases in finally so no returned buffer leaks.
     */
    static String text(ByteBuf buf) {
        try {
            return buf.toString(StandardCharsets.UTF_8);
        } finally {
            buf.release();
        }
    }

    @Test
    void withoutSectionTheStoreIsNotConfigured() throws Exception {
        Injector injector = start("");
        assertThat(injector.getInstance(ObjectStore.class)).isSameAs(UnconfiguredObjectStore.INSTANCE);
        // Without the section, presigning is bound to DISABLED and the client provider reports
        // itself disabled.
        assertThat(injector.getInstance(PreSigner.class)).isSameAs(PreSigner.DISABLED);
        assertThat(injector.getInstance(StorageClientProvider.class).isEnabled()).isFalse();
    }

    @Test
    void storeWritesReadsListsAndDeletesObjectsInItsBucket() throws Exception {
        // chunkSize 4 sets the size of the pieces that readStream emits.
        Injector injector = start(section("bucket", "  chunkConfig:\n    chunkSize: 4\n"));
        ObjectStore store = injector.getInstance(ObjectStore.class);
        assertThat(store).isInstanceOf(TimingObjectStore.class);
        assertThat(store.getDescription()).isEqualTo("Google Cloud Storage - bucket bucket");
        assertThat(await(store::checkStatus).result.isHealthy()).isTrue();

        await(() -> store.write("a/one", bytes("hello")).promise());
        // The published buffers are stored back to back: "stream" plus "ed data" is the 13-byte
        // "streamed data".
        await(() -> store.writeStream("a/two", Streams.publish(List.of(bytes("stream"), bytes("ed data")))).promise());
        assertThat(text(await(() -> store.read("a/two")))).isEqualTo("streamed data");
        List<ByteBuf> chunks = await(() -> Streams.toList(store.readStream("a/two")));
        // 13 bytes in 4-byte chunks come back as 4, 4, 4 and 1.
        assertThat(chunks).extracting(GoogleCloudStorageTest::text).containsExactly("stre", "amed", " dat", "a");
        assertThat(await(() -> store.exists("a/one"))).isTrue();
        ObjectMetadata metadata = await(() -> store.getMetadata("a/one"));
        assertThat(metadata.key()).isEqualTo("a/one");
        assertThat(metadata.size()).isEqualTo(5);

        assertThat(await(() -> store.delete("a/one"))).isTrue();
        // Deleting an object that is already gone still reports true.
        assertThat(await(() -> store.delete("a/one"))).isTrue();
        assertThat(await(() -> store.exists("a/one"))).isFalse();
        assertThatThrownBy(() -> await(() -> store.getMetadata("a/one"))).isInstanceOf(ObjectNotFoundException.class);
        assertThatThrownBy(() -> await(() -> store.read("a/one"))).isInstanceOf(ObjectNotFoundException.class);
        assertThatThrownBy(() -> await(() -> Streams.toList(store.readStream("a/one")))).isInstanceOf(ObjectNotFoundException.class);

        // Keys p/000 to p/129 are zero-padded so that name order matches numeric order, which the
        // flattened-order check relies on.
        List<String> keys = IntStream.range(0, 130).mapToObj(i -> String.format("p/%03d", i)).toList();
        for (String key : keys) {
            await(() -> store.write(key, bytes(key)).promise());
        }
        List<List<String>> pages = await(() -> Streams.toList(store.listKeys("p/")));
        // No page size is set in this section, and 130 keys come back as a page of 100 and a page
        // of 30.
        assertThat(pages).extracting(List::size).containsExactly(100, 30);
        assertThat(pages.stream().flatMap(List::stream)).containsExactlyElementsOf(keys);
        // Only a/two is left under a/ after a/one was deleted.
        List<List<ObjectMetadata>> objects = await(() -> Streams.toList(store.listObjects("a/")));
        assertThat(objects).hasSize(1);
        assertThat(objects.get(0)).extracting(ObjectMetadata::key).containsExactly("a/two");

        // The first three keys plus one that was never written; the missing key maps to false.
        List<String> toDelete = new ArrayList<>(keys.subList(0, 3));
        toDelete.add("p/missing");
        Map<String, Boolean> deleted = await(() -> store.deleteAll(toDelete));
        assertThat(deleted).containsEntry("p/000", true).containsEntry("p/002", true).containsEntry("p/missing", false);
        // p/001 was in the batch too, so it is gone as well.
        assertThat(await(() -> store.exists("p/001"))).isFalse();
    }

    @Test
    void healthRouteReportsAMissingBucketUnhealthy() throws Exception {
        // The bucket "missing" was never created, so both the status check and the health route
        // report it.
        Injector injector = start(section("missing", ""));
        HealthCheckStatus status = await(() -> injector.getInstance(ObjectStore.class).checkStatus());
        assertThat(status.result.isHealthy()).isFalse();
        assertThat(ServerBackedApplicationUnderTest.of(server).getHttpClient().getText("health")).contains("ObjectStoreConnectionStatus").contains("bucket does not exist");
    }

    @Test
    void readOnlyStoreRefusesWritesDeletesAndUploadSigning() throws Exception {
        // readOnly together with presigning enabled: writes, deletes and upload signing are
        // refused, while download signing still works.
        ObjectStore store = start(section("bucket", "  readOnly: true\n  presignedUrlConfig:\n    enabled: true\n")).getInstance(ObjectStore.class);
        // unwrap goes past the timing wrapper to the blob store, which also carries the signing
        // methods.
        GoogleCloudStorageBlobStore blobStore = store.unwrap(GoogleCloudStorageBlobStore.class);
        assertThatThrownBy(() -> store.write("k", Unpooled.EMPTY_BUFFER)).isInstanceOf(PresignDisabledException.class);
        assertThatThrownBy(() -> store.delete("k")).isInstanceOf(PresignDisabledException.class);
        assertThatThrownBy(() -> store.deleteAll(List.of("k"))).isInstanceOf(PresignDisabledException.class);
        assertThatThrownBy(() -> blobStore.signUploadUrl("k", 1)).isInstanceOf(PresignDisabledException.class);
        assertThat(blobStore.signDownloadUrl("k")).isNotNull();
    }

    @Test
    void presignedUrlsAreSignedWithTheServiceAccountKey() throws Exception {
        // PT10M is 600 seconds, which shows up as X-Goog-Expires=600.
        Injector injector = start(section("bucket", "  presignedUrlConfig:\n    enabled: true\n    expiration: PT10M\n"));
        PreSigner signer = injector.getInstance(PreSigner.class);
        assertThat(signer).isInstanceOf(GoogleCloudStorageBlobStore.class);

        // The URL is signed for 6 bytes: "too long" (8 bytes) gets 403, and "signed" (6 bytes)
        // gets 200.
        URL upload = signer.signUploadUrl("signed/key", 6);
        assertThat(upload.getQuery()).contains("X-Goog-Algorithm=GOOG4-RSA-SHA256", "X-Goog-Expires=600");
        assertThat(send("PUT", upload, "Content-Type: application/octet-stream", "too long")).startsWith("HTTP/1.1 403");
        assertThat(send("PUT", upload, "Content-Type: application/octet-stream", "signed")).startsWith("HTTP/1.1 200");
        URL download = signer.signDownloadUrl("signed/key");
        // The body follows the blank line after the headers, so endsWith checks that the full body
        // is exactly "signed".
        assertThat(send("GET", download, "Accept: application/octet-stream", "")).startsWith("HTTP/1.1 200").endsWith("\r\n\r\nsigned");
        // The same download URL with Accept: text/plain is refused with 403.
        assertThat(send("GET", download, "Accept: text/plain", "")).startsWith("HTTP/1.1 403");
    }

    @Test
    void withoutPresigningEnabledSigningIsUnsupported() throws Exception {
        Injector injector = start(section("bucket", ""));
        // Without presigning enabled, DISABLED is bound, and the store's own signDownloadUrl
        // throws UnsupportedOperationException rather than PresignDisabledException.
        assertThat(injector.getInstance(PreSigner.class)).isSameAs(PreSigner.DISABLED);
        GoogleCloudStorageBlobStore store = injector.getInstance(ObjectStore.class).unwrap(GoogleCloudStorageBlobStore.class);
        assertThatThrownBy(() -> store.signDownloadUrl("k")).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void serviceAccountCredentialsNeedJsonAndTheVerificationFactoryListsTheBucket() throws Exception {
        // Deletes the serviceAccountJson line, so startup fails and the validation message appears
        // somewhere in the cause chain.
        assertThatThrownBy(() -> start(section("bucket", "").replaceFirst("    serviceAccountJson: .*\n", "")))
            .hasStackTraceContaining("type() SERVICE_ACCOUNT requires serviceAccountJson() to be present");

        // A server with no section still binds the factory map used for verification.
        Injector injector = start("");
        Map<ObjectStoreType, ObjectStoreOperationFactory> factories = injector.getInstance(Key.get(new TypeLiteral<Map<ObjectStoreType, ObjectStoreOperationFactory>>() {
        }));
        GoogleCloudStorageConfig config = ImmutableGoogleCloudStorageConfig.builder().withHost(gcs.url()).withBucket("bucket")
            .withCredentials(GoogleCloudStorageCredentials.builder().withType(CredentialsType.SERVICE_ACCOUNT).withServiceAccountJson(account).build())
            .build();
        // The factory is looked up by the config's own type, and its operation completing shows
        // that the bucket is reachable.
        await(() -> factories.get(config.getType()).create(config).promise());
        // from copies every setting of config, then only the bucket is replaced.
        GoogleCloudStorageConfig missing = ImmutableGoogleCloudStorageConfig.builder().from(config).withBucket("missing").build();
        assertThatThrownBy(() -> await(() -> factories.get(missing.getType()).create(missing).promise()))
            .isInstanceOf(StorageException.class).hasMessageContaining("bucket does not exist");
    }

    /**
     * A request to the URL as {@code curl --connect-to ::127.0.0.1:<port> -H 'Host: storage.googleapis.com'} sends it:
     * with a custom host the client puts the host (less its port) into the URL but signs the default host name.
     */
    static String send(String method, URL url, String header, String body) throws Exception {
        // Connects to the GcsStandIn port directly, whatever host the signed URL names.
        try (Socket socket = new Socket("127.0.0.1", java.net.URI.create(gcs.url()).getPort())) {
            OutputStream out = socket.getOutputStream();
            // getFile keeps the path and the signed query string. Content-Length uses
            // body.length(), which equals the byte count only for ASCII bodies like these.
            // Connection: close makes readAllBytes return once the response is complete.
            out.write((method + " " + url.getFile() + " HTTP/1.1\r\nHost: storage.googleapis.com\r\n" + header + "\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
