/*
 * Tests the S3 object store through the example server against an in-process S3Proxy backed by
 * jclouds' transient in-memory blob store. The bucket is created up front, and the proxy's
 * credentials are read from config/s3proxy.properties. start builds the proxy, a reusable
 * connection YAML snippet, and a shared server with two-key list pages and presigning on. Other
 * tests start extra servers from variants of that snippet and stop them in finally blocks. Helpers
 * run promises on one shared ExecHarness and read counts from the shared server's MetricRegistry.
 * Some tests drive the presigner, the response transformer and the multipart uploader directly.
 */
package com.torronix.enterprise.objectstorage.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.torronix.enterprise.objectstorage.ObjectNotFoundException;
import com.torronix.enterprise.objectstorage.ObjectStore;
import com.torronix.enterprise.objectstorage.ObjectStoreOperationFactory;
import com.torronix.enterprise.objectstorage.ObjectStoreType;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.enterprise.objectstorage.TimingObjectStore;
import com.torronix.ratpack.server.ExampleServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.reactivestreams.Subscription;

import ratpack.exec.ExecResult;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.server.RatpackServer;
import ratpack.stream.Streams;
import ratpack.test.exec.ExecHarness;

import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;

/**
 * The example server with ObjectStorageModule and S3Module, its S3 section pointing at an in-process S3Proxy with the
 * in-memory store and the static key of config/s3proxy.properties.
 */
class S3ObjectStorageTest {

    static final String BUCKET = "build-data";
    static final int MIB = 1024 * 1024;

    /**
     * Static, so one directory holds the config files of every server this class starts.
     */
    @TempDir
    static Path dir;
    /**
     * Kept so that tests can look at the proxy's backend directly, such as its pending multipart
     * uploads.
     */
    static BlobStore blobStore;
    static S3Proxy s3Proxy;
    /**
     * YAML flow map for the s3 connection, reused by every server; tests edit its endpointKey to
     * point at a missing bucket.
     */
    static String connection;
    static RatpackServer server;
    /**
     * One harness for every await and run in the class, closed in stop.
     */
    static ExecHarness exec = ExecHarness.harness();
    static HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("config/s3proxy.properties"))) {
            properties.load(reader);
        }
        // Port 0 lets the proxy pick a free port, read back through getPort.
        properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:0");
        blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        // A null location makes jclouds use its default location.
        blobStore.createContainerInLocation(null, BUCKET);
        s3Proxy = S3Proxy.Builder.fromProperties(properties).blobStore(blobStore).build();
        s3Proxy.start();
        connection = """
            {endpointKey: %s, endpoint: "http://127.0.0.1:%d", region: us-east-1,
             credentials: {accessKey: %s, secretKey: %s}}""".formatted(BUCKET, s3Proxy.getPort(),
            properties.getProperty("s3proxy.identity"), properties.getProperty("s3proxy.credential"));
        // listObjectsMaxKeys 2 gives the two-key pages that the first test asserts.
        server = startServer("""
            s3:
              connection: %s
              implementationConfig: {listObjectsMaxKeys: 2}
              presignedUrlConfig: {enabled: true}
            """.formatted(connection));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        s3Proxy.stop();
        exec.close();
    }

    static RatpackServer startServer(String s3Sections) throws Exception {
        // Each call creates a new file, so servers running at the same time never share a config.
        Path config = Files.createTempFile(dir, "application", ".yml");
        Files.writeString(config, "server:\n  port: 0\n" + s3Sections);
        RatpackServer started = ExampleServer.create(config);
        started.start();
        return started;
    }

    static Injector injector(RatpackServer server) {
        return server.getRegistry().orElseThrow().get(Injector.class);
    }

    static <T> T await(Promise<T> promise) throws Exception {
        // Runs on the shared harness and rethrows the promise's failure.
        return exec.yield(e -> promise).getValueOrThrow();
    }

    /**
     * Returns the ExecResult instead of throwing, so tests can check isError or the throwable.
     */
    static ExecResult<Void> run(Operation operation) throws Exception {
        return exec.yield(e -> operation.promise());
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the bytes repeatable for a given size.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * Copies the readable bytes, then releases the buffer.
     */
    static byte[] release(ByteBuf buf) {
        byte[] bytes = ByteBufUtil.getBytes(buf);
        buf.release();
        return bytes;
    }

    static long count(String metric) {
        // Reads only the shared server's registry; returns -1 when the metric is absent or is not
        // a Counting type (counter, meter, timer or histogram).
        return injector(server).getInstance(MetricRegistry.class).getMetrics().get(metric) instanceof com.codahale.metrics.Counting c ? c.getCount() : -1;
    }

    @Test
    void storeWritesReadsListsAndDeletesObjectsOfTheBucket() throws Exception {
        ObjectStore store = injector(server).getInstance(ObjectStore.class);
        assertThat(store).isInstanceOf(TimingObjectStore.class);
        assertThat(store.getType()).isEqualTo(ObjectStoreAdapter.TYPE);

        byte[] small = randomBytes(1000);
        // 11 MiB plus 7 bytes.
        byte[] large = randomBytes(11 * MIB + 7);
        // Baseline taken first, so the check below counts only the parts of this test's upload.
        long parts = count("objectstorage.s3.store.uploadPart.time");
        assertThat(run(store.write("a/small", Unpooled.wrappedBuffer(small))).isError()).isFalse();
        // The 11 MiB + 7 stream is published as two pieces, 3 MiB and 8 MiB + 7, yet exactly three
        // uploadPart calls are expected.
        List<ByteBuf> pieces = List.of(Unpooled.wrappedBuffer(large, 0, 3 * MIB), Unpooled.wrappedBuffer(large, 3 * MIB, large.length - 3 * MIB));
        assertThat(run(store.writeStream("a/large", Streams.publish(pieces))).isError()).isFalse();
        assertThat(count("objectstorage.s3.store.uploadPart.time")).isEqualTo(parts + 3);
        // The timing wrapper's timer has recorded at least the two writes.
        assertThat(count("objectstorage.store.time")).isGreaterThanOrEqualTo(2);

        assertThat(release(await(store.read("a/small")))).isEqualTo(small);
        List<ByteBuf> read = await(Streams.toList(store.readStream("a/large")));
        // A composite wrappedBuffer joins the streamed pieces; release copies them out and
        // releases the composite.
        assertThat(release(Unpooled.wrappedBuffer(read.toArray(ByteBuf[]::new)))).isEqualTo(large);
        assertThat(await(store.exists("a/large"))).isTrue();
        assertThat(await(store.exists("a/none"))).isFalse();
        assertThat(await(store.getMetadata("a/large")).size()).isEqualTo(large.length);
        assertThatThrownBy(() -> await(store.getMetadata("a/none"))).isInstanceOf(ObjectNotFoundException.class);
        assertThatThrownBy(() -> await(store.read("a/none"))).isInstanceOf(ObjectNotFoundException.class);

        run(store.write("a/b/third", Unpooled.wrappedBuffer(small)));
        // Keys come back sorted in pages of two: [a/b/third, a/large] and [a/small].
        assertThat(await(Streams.toList(store.listKeys("a/")))).containsExactly(List.of("a/b/third", "a/large"), List.of("a/small"));
        // Prefix a/s matches only a/small; its size is read from the first entry of the first
        // page.
        assertThat(await(Streams.toList(store.listObjects("a/s"))).get(0).get(0).size()).isEqualTo(small.length);
        // With delimiter "/", a/b/third collapses to the common prefix a/b/, which takes a slot in
        // the page of two.
        assertThat(await(Streams.toList(store.listKeysWithDelimiter("a/", "/")))).containsExactly(List.of("a/b/", "a/large"), List.of("a/small"));

        assertThat(await(store.delete("a/small"))).isTrue();
        assertThat(await(store.deleteAll(List.of("a/large", "a/b/third")))).isEqualTo(Map.of("a/large", true, "a/b/third", true));
        assertThat(await(Streams.toList(store.listKeys("a/")))).containsExactly(List.of());
        // The two-key deleteAll went out as a single multi-object DeleteObjects call.
        assertThat(count("objectstorage.s3.client.DeleteObjects.success")).isEqualTo(1);
        assertThat(await(store.checkStatus()).result.isHealthy()).isTrue();
    }

    @Test
    void healthRouteShowsTheStoreAndTheErrorCounters() throws Exception {
        // A lookup of a missing key yields a 404, which the HTTP error counter records.
        await(injector(server).getInstance(ObjectStore.class).exists("missing"));
        HttpResponse<String> health = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getBindPort() + "/health")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertThat(health.statusCode()).isEqualTo(200);
        // The error counters are non-critical: S3HttpErrors shows UNHEALTHY with its 404 count,
        // while the route still answers 200.
        assertThat(health.body()).contains("ObjectStoreConnectionStatus : HEALTHY\n", "S3ConnectivityErrors : HEALTHY (non-critical)\n")
            .containsPattern("S3HttpErrors : UNHEALTHY \\[\\{404=\\d+.*}] \\(non-critical\\)");
    }

    @Test
    void presignedUrlsWriteAndReadTheObjectOnTheHost() throws Exception {
        PreSigner preSigner = injector(server).getInstance(PreSigner.class);
        assertThat(preSigner).isInstanceOf(S3UrlPresigner.class);
        // The upload URL is signed for 5 bytes, the length of "hello".
        HttpResponse<String> put = http.send(HttpRequest.newBuilder(preSigner.signUploadUrl("signed", 5).toURI())
            .header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(put.statusCode()).isEqualTo(200);
        HttpResponse<String> get = http.send(HttpRequest.newBuilder(preSigner.signDownloadUrl("signed").toURI()).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(get.statusCode()).isEqualTo(200);
        assertThat(get.body()).isEqualTo("hello");
    }

    @Test
    void uploadsAndDeletesAreRefusedWhenTheUsageDisablesUploads() throws Exception {
        // Config built by hand with no endpoint and with uploads disabled.
        S3Config config = ImmutableS3Config.builder()
            .connection(ImmutableS3ConnectionConfig.builder().endpointKey(BUCKET).region("us-east-1")
                .credentials(ImmutableS3Credentials.builder().accessKey("a").secretKey("b").build()).build())
            .usageConfig(ImmutableS3UsageConfig.builder().uploadDisabled(true).build())
            .build();
        S3UrlPresigner presigner = new S3UrlPresigner(new S3PresignerService(config, Optional.empty()), config, Optional.empty());
        // With no endpoint set, the download URL's host starts with the bucket name followed by a
        // dot.
        assertThat(presigner.signDownloadUrl("key").getHost()).startsWith(BUCKET + ".");
        // uploadDisabled blocks upload signing but not download signing.
        assertThatThrownBy(() -> presigner.signUploadUrl("key", 1)).isInstanceOf(PresignDisabledException.class);

        // Same connection with uploadDisabled: the store refuses writes and deletes straight away,
        // without returning a promise.
        RatpackServer readOnly = startServer("s3:\n  connection: %s\n  usageConfig: {uploadDisabled: true}\n".formatted(connection));
        try {
            ObjectStore store = injector(readOnly).getInstance(ObjectStore.class);
            assertThatThrownBy(() -> store.write("k", Unpooled.EMPTY_BUFFER)).isInstanceOf(PresignDisabledException.class);
            assertThatThrownBy(() -> store.delete("k")).isInstanceOf(PresignDisabledException.class);
            assertThatThrownBy(() -> store.deleteAll(List.of("k"))).isInstanceOf(PresignDisabledException.class);
        } finally {
            readOnly.stop();
        }
    }

    @Test
    void verificationFactoryChecksCredentialsAndBucket() throws Exception {
        // The verification factory is looked up by ObjectStoreAdapter.TYPE.
        ObjectStoreOperationFactory verify = injector(server).getInstance(Key.get(new TypeLiteral<Map<ObjectStoreType, ObjectStoreOperationFactory>>() {
        })).get(ObjectStoreAdapter.TYPE);
        S3Config config = injector(server).getInstance(S3Config.class);
        S3ConnectionConfig connection = config.connection().orElseThrow();
        assertThat(run(verify.create(config)).isError()).isFalse();
        // copyOf plus a wither changes one field; the messages of the bucket and credential
        // failures are checked word for word.
        assertThat(run(verify.create(config.toBuilder().connection(ImmutableS3ConnectionConfig.copyOf(connection).withEndpointKey("missing")).build())).getThrowable())
            .hasMessage("The specified bucket does not exist");
        assertThat(run(verify.create(config.toBuilder().connection(ImmutableS3ConnectionConfig.copyOf(connection)
            .withCredentials(ImmutableS3Credentials.builder().accessKey("unknown").secretKey("x").build())).build())).getThrowable()).hasMessage("Forbidden");
    }

    @Test
    void embeddedConnectionStoresWithoutPresigningAndDeletesOneByOneWhereMultiDeleteIsMissing() throws Exception {
        // s3Embedded supplies the connection instead of s3.connection; presigning is requested but
        // comes out DISABLED, and deleteObjectsSupported false forces one request per key.
        RatpackServer embedded = startServer("""
            s3:
              implementationConfig: {deleteObjectsSupported: false}
              usageConfig: {maxSize: 1MiB}
              presignedUrlConfig: {enabled: true}
            s3Embedded:
              connectionConfig: %s
            """.formatted(connection));
        try {
            ObjectStore store = injector(embedded).getInstance(ObjectStore.class);
            assertThat(store.isConfigured()).isTrue();
            assertThat(injector(embedded).getInstance(PreSigner.class)).isSameAs(PreSigner.DISABLED);

            // Parts of 1 MiB are below S3's minimum, so completing the upload fails and the upload is aborted.
            ExecResult<Void> tooSmallParts = run(store.write("embedded/large", Unpooled.wrappedBuffer(randomBytes(3 * MIB))));
            assertThat(tooSmallParts.isError()).isTrue();
            // After the abort, the backend holds no pending multipart uploads for the bucket.
            assertThat(blobStore.listMultipartUploads(BUCKET)).isEmpty();

            run(store.write("embedded/x", Unpooled.wrappedBuffer(new byte[] {1})));
            run(store.write("embedded/y", Unpooled.wrappedBuffer(new byte[] {2})));
            // Both keys are deleted, neither reported false, using two single DeleteObject calls
            // counted below.
            assertThat(await(store.deleteAll(List.of("embedded/x", "embedded/y")))).containsOnlyKeys("embedded/x", "embedded/y").doesNotContainValue(false);
            MetricRegistry metrics = injector(embedded).getInstance(MetricRegistry.class);
            assertThat(metrics.meter("objectstorage.s3.client.DeleteObject.success").getCount()).isEqualTo(2);
            // One abort, from the failed 3 MiB write above.
            assertThat(metrics.meter("objectstorage.s3.store.abort").getCount()).isEqualTo(1);
        } finally {
            embedded.stop();
        }
    }

    @Test
    void aBodyThatFailsPartwayFailsTheRead() {
        // Transformer built by hand with an unpooled allocator, a lease name, and the response's
        // content length as the expected size.
        BufferingResponseTransformer<GetObjectResponse> transformer =
            new BufferingResponseTransformer<>(UnpooledByteBufAllocator.DEFAULT, "lease", GetObjectResponse::contentLength, Optional.empty());
        CompletableFuture<ByteBuf> body = transformer.prepare();
        // The response declares 10 bytes, but only 4 arrive before the error.
        transformer.onResponse(GetObjectResponse.builder().contentLength(10L).build());
        transformer.onStream(subscriber -> {
            // A subscription whose request and cancel do nothing, since the test pushes elements
            // without waiting for demand.
            subscriber.onSubscribe(new Subscription() {
                @Override
                public void request(long n) {
                }

                @Override
                public void cancel() {
                }
            });
            subscriber.onNext(ByteBuffer.wrap(new byte[4]));
            subscriber.onError(new IOException("Connection reset"));
        });
        // The body future fails instead of completing with the 4 bytes received so far.
        assertThat(body).isCompletedExceptionally();
    }

    @Test
    void aFailedUploadStartReleasesItsPartAndStopWaitsForTheLeaseStillHeld() throws Exception {
        // Server whose endpointKey names a bucket that does not exist, with parts of 1 MiB.
        RatpackServer missing = startServer("s3:\n  connection: %s\n  usageConfig: {maxSize: 1MiB}\n"
            .formatted(connection.replace("endpointKey: " + BUCKET, "endpointKey: missing")));
        try {
            S3ClientProvider provider = injector(missing).getInstance(S3ClientProvider.class);
            // A separate allocator, so its used-heap metric counts only the part buffer below.
            UnpooledByteBufAllocator allocator = new UnpooledByteBufAllocator(false);
            MultipartUploader uploader = new MultipartUploader(provider, allocator, injector(missing).getInstance(S3Metrics.class));
            ByteBuf part = allocator.heapBuffer(MIB).writeBytes(randomBytes(MIB));
            // Starting the upload fails because the bucket is missing; the part handed in must
            // still be released, so used heap drops back to zero.
            assertThat(run(uploader.uploadStream("k", Streams.publish(List.of(part)), result -> {
            })).getThrowable()).hasRootCauseInstanceOf(NoSuchBucketException.class);
            assertThat(allocator.metric().usedHeapMemory()).isZero();

            // Gauge of the client leases currently held by the provider.
            com.codahale.metrics.Gauge<?> leases = injector(missing).getInstance(MetricRegistry.class).getGauges().get("objectstorage.s3.leaseCount");
            CompletableFuture<Integer> slow = new CompletableFuture<>();
            // A background thread takes a lease whose future is left incomplete; the loop below
            // waits until the gauge shows that single lease.
            new Thread(() -> ratpack.util.Exceptions.uncheck(() -> exec.yield(e -> provider.withClient(client -> slow)))).start();
            while (!leases.getValue().equals(1)) {
                Thread.sleep(10);
            }
            // The future completes 300 ms later, while stop is waiting, so the lease count is
            // already 0 when stop returns.
            CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> slow.complete(1));
            missing.stop();
            assertThat(leases.getValue()).isEqualTo(0);
        } finally {
            if (missing.isRunning()) {
                missing.stop();
            }
        }
    }
}
