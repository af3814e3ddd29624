// Stand-in for Google Cloud Storage (its JSON API, V4 signed URLs and the service-account token endpoint), for tests
// and local runs; see the class comment below.
package com.torronix.stubs.gcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32C;

/**
 * Stand-in for Google Cloud Storage, for tests and local runs: the JSON API calls the storage client makes (objects
 * get/list/delete, media download with ranges, resumable upload, batch delete), the XML API GET/PUT of V4 signed URLs
 * (signature checked with the service account's public key), and the OAuth token endpoint of service-account
 * credentials (JWT assertion checked, bearer token issued and required by the JSON API). Buckets live in memory.
 */
public final class GcsStandIn implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong generations = new AtomicLong(System.currentTimeMillis() * 1000);

    private record StoredObject(byte[] data, long generation, Instant updated) {
    }

    private record Upload(String bucket, String name, ByteArrayOutputStream data) {
    }

    private record Request(String method, String path, String query, Map<String, String> headers, byte[] body) {

        String param(String name) {
            return params(query).get(name);
        }
    }

    private record Response(int status, Map<String, String> headers, byte[] body) {

        static Response json(int status, Object body) {
            try {
                return new Response(status, Map.of("Content-Type", "application/json"), JSON.writeValueAsBytes(body));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Response error(int status, String message) {
            return json(status, Map.of("error", Map.of("code", status, "message", message,
                "errors", List.of(Map.of("domain", "global", "reason", status == 404 ? "notFound" : "invalid", "message", message)))));
        }
    }

    private GcsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static GcsStandIn start(int port) throws IOException {
        return new GcsStandIn(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void createBucket(String name) {
        buckets.putIfAbsent(name, new ConcurrentSkipListMap<>());
    }

    /**
     * A new service account whose key pair is generated here: its public key is registered, the service-account JSON
     * (private key, token_uri of this stand-in) is returned.
     */
    public String newServiceAccount(String email) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        accounts.put(email, keyPair.getPublic());
        String pem = "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        Map<String, String> json = new LinkedHashMap<>();
        json.put("type", "service_account");
        json.put("project_id", "stand-in");
        json.put("private_key_id", UUID.randomUUID().toString());
        json.put("private_key", pem);
        json.put("client_email", email);
        json.put("client_id", "1");
        json.put("token_uri", url() + "/token");
        return JSON.writeValueAsString(json);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                exchange.getRequestURI().getRawQuery(), headers, exchange.getRequestBody().readAllBytes());
            Response response;
            try {
                response = handle(request);
            } catch (RuntimeException e) {
                response = Response.error(400, String.valueOf(e.getMessage()));
            }
            response.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            boolean noBody = response.body().length == 0 || request.method().equals("HEAD");
            exchange.sendResponseHeaders(response.status(), noBody ? -1 : response.body().length);
            if (!noBody) {
                exchange.getResponseBody().write(response.body());
            }
        }
    }

    private Response handle(Request request) throws IOException {
        String path = request.path();
        if (path.equals("/token")) {
            return token(request);
        }
        if (request.query() != null && request.query().contains("X-Goog-Signature=")) {
            return signed(request);
        }
        return api(request);
    }

    private Response api(Request request) throws IOException {
        // /storage/v1/b/{bucket}/o[/{object}], /download/storage/v1/b/{bucket}/o/{object}, /upload/storage/v1/b/{bucket}/o,
        // /batch/storage/v1
        if (request.path().equals("/batch/storage/v1")) {
            return batch(request);
        }
        // Each request of a batch carries its own authorization.
        String token = request.headers().getOrDefault("Authorization", "").replaceFirst("^Bearer ", "");
        if (!tokens.contains(token)) {
            return Response.error(401, "Invalid Credentials");
        }
        boolean upload = request.path().startsWith("/upload/");
        int at = upload || request.path().startsWith("/download/") ? 5 : 4;
        String[] route = request.path().split("/", at + 3);
        if (route.length <= at + 1 || !route[at - 1].equals("b") || !route[at + 1].equals("o")) {
            return Response.error(404, "Not Found");
        }
        String bucketName = decode(route[at]);
        NavigableMap<String, StoredObject> bucket = buckets.get(bucketName);
        if (bucket == null) {
            return Response.error(404, "The specified bucket does not exist.");
        }
        if (upload) {
            return upload(request, bucketName, bucket);
        }
        if (route.length == at + 2) {
            return request.method().equals("GET") ? list(request, bucketName, bucket) : Response.error(405, "Method not allowed");
        }
        String name = decode(route[at + 2]);
        StoredObject object = bucket.get(name);
        if (object == null) {
            return Response.error(404, "No such object: " + bucketName + "/" + name);
        }
        return switch (request.method()) {
            case "GET" -> "media".equals(request.param("alt")) ? media(request, object) : Response.json(200, metadata(bucketName, name, object));
            case "DELETE" -> bucket.remove(name) != null ? new Response(204, Map.of(), new byte[0]) : Response.error(404, "No such object");
            default -> Response.error(405, "Method not allowed");
        };
    }

    private Response list(Request request, String bucketName, NavigableMap<String, StoredObject> bucket) {
        String prefix = request.param("prefix") == null ? "" : request.param("prefix");
        int max = request.param("maxResults") == null ? 1000 : Integer.parseInt(request.param("maxResults"));
        String after = request.param("pageToken");
        var candidates = (after == null ? bucket : bucket.tailMap(after, false)).entrySet().stream()
            .filter(entry -> entry.getKey().startsWith(prefix))
            .limit(max + 1L)
            .toList();
        List<ObjectNode> items = new ArrayList<>();
        candidates.stream().limit(max).forEach(entry -> items.add(metadata(bucketName, entry.getKey(), entry.getValue())));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", "storage#objects");
        body.put("items", items);
        if (candidates.size() > max) {
            body.put("nextPageToken", candidates.get(max - 1).getKey());
        }
        return Response.json(200, body);
    }

    private Response media(Request request, StoredObject object) {
        byte[] data = object.data();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        headers.put("x-goog-generation", Long.toString(object.generation()));
        String range = request.headers().get("Range");
        if (range == null || range.equals("bytes=0-")) {
            return new Response(200, headers, data);
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        if (start >= data.length) {
            return Response.error(416, "Requested range not satisfiable");
        }
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return new Response(206, headers, Arrays.copyOfRange(data, start, end + 1));
    }

    private Response upload(Request request, String bucketName, NavigableMap<String, StoredObject> bucket) throws IOException {
        String uploadId = request.param("upload_id");
        if (request.method().equals("POST") && "resumable".equals(request.param("uploadType"))) {
            String name = request.param("name") != null ? request.param("name") : JSON.readTree(request.body()).path("name").asText();
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(bucketName, name, new ByteArrayOutputStream()));
            String location = "http://" + request.headers().get("Host") + request.path() + "?uploadType=resumable&upload_id=" + id;
            return new Response(200, Map.of("Location", location), new byte[0]);
        }
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (!request.method().equals("PUT") || upload == null) {
            return Response.error(404, "No such upload");
        }
        // Content-Range: "bytes a-b/*" (more to come), "bytes a-b/N" or "bytes */N" (last), "bytes */*" (status)
        String contentRange = request.headers().getOrDefault("Content-Range", "bytes */*");
        String total = contentRange.substring(contentRange.indexOf('/') + 1);
        upload.data().write(request.body());
        int size = upload.data().size();
        if (!total.equals("*") && Long.parseLong(total) == size) {
            uploads.remove(uploadId);
            StoredObject object = new StoredObject(upload.data().toByteArray(), generations.incrementAndGet(), Instant.now());
            bucket.put(upload.name(), object);
            return Response.json(200, metadata(bucketName, upload.name(), object));
        }
        return new Response(308, size == 0 ? Map.of() : Map.of("Range", "bytes=0-" + (size - 1)), new byte[0]);
    }

    /**
     * multipart/mixed of application/http requests; answered in order by a multipart/mixed of their responses.
     */
    private Response batch(Request request) throws IOException {
        String type = request.headers().getOrDefault("Content-Type", "");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body = new String(request.body(), StandardCharsets.ISO_8859_1);
        String answerBoundary = "batch_" + UUID.randomUUID();
        StringBuilder answer = new StringBuilder();
        int index = 0;
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String inner = part.substring(split + 4);
            int innerSplit = inner.indexOf("\r\n\r\n");
            String[] head = (innerSplit < 0 ? inner : inner.substring(0, innerSplit)).split("\r\n");
            String[] requestLine = head[0].split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < head.length; i++) {
                String[] header = head[i].split(":\\s*", 2);
                headers.put(header[0], header.length > 1 ? header[1] : "");
            }
            String uri = requestLine[1].replaceFirst("^https?://[^/]+", "");
            int q = uri.indexOf('?');
            Response response = api(new Request(requestLine[0], q < 0 ? uri : uri.substring(0, q), q < 0 ? null : uri.substring(q + 1),
                headers, new byte[0]));
            answer.append("--").append(answerBoundary).append("\r\nContent-Type: application/http\r\nContent-ID: <response-")
                .append(++index).append(">\r\n\r\nHTTP/1.1 ").append(response.status()).append(" Status\r\n");
            response.headers().forEach((name, value) -> answer.append(name).append(": ").append(value).append("\r\n"));
            answer.append("Content-Length: ").append(response.body().length).append("\r\n\r\n")
                .append(new String(response.body(), StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        answer.append("--").append(answerBoundary).append("--\r\n");
        return new Response(200, Map.of("Content-Type", "multipart/mixed; boundary=" + answerBoundary),
            answer.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The OAuth token request of service-account credentials: a JWT bearer assertion signed with a registered key.
     */
    private Response token(Request request) throws IOException {
        String[] jwt = params(new String(request.body(), StandardCharsets.UTF_8)).getOrDefault("assertion", "").split("\\.");
        if (jwt.length != 3) {
            return Response.json(400, Map.of("error", "invalid_grant"));
        }
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
        PublicKey key = accounts.get(claims.path("iss").asText());
        boolean valid = key != null && claims.path("exp").asLong() > Instant.now().getEpochSecond()
            && verify(key, (jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII), Base64.getUrlDecoder().decode(jwt[2]));
        if (!valid) {
            return Response.json(400, Map.of("error", "invalid_grant", "error_description", "Invalid JWT Signature."));
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.add(accessToken);
        return Response.json(200, Map.of("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600));
    }

    /**
     * GET or PUT of an object through a V4 signed URL (GOOG4-RSA-SHA256): the canonical request is rebuilt from the
     * request as received and the signature checked with the signing account's public key.
     */
    private Response signed(Request request) throws IOException {
        Map<String, String> params = params(request.query());
        String credential = params.getOrDefault("X-Goog-Credential", "");
        String[] scope = credential.split("/", 2);
        PublicKey key = accounts.get(scope[0]);
        Instant date = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
            .parse(params.get("X-Goog-Date"), Instant::from);
        if (Instant.now().isAfter(date.plusSeconds(Long.parseLong(params.get("X-Goog-Expires"))))) {
            return xmlError(400, "ExpiredToken", "Request has expired");
        }
        List<String> query = new ArrayList<>(Arrays.stream(request.query().split("&"))
            .filter(param -> !param.startsWith("X-Goog-Signature="))
            .toList());
        query.sort(null);
        StringBuilder canonical = new StringBuilder(request.method()).append('\n').append(request.path()).append('\n')
            .append(String.join("&", query)).append('\n');
        String signedHeaders = params.get("X-Goog-SignedHeaders");
        for (String header : signedHeaders.split(";")) {
            String value = header.equals("host") ? request.headers().get("Host") : request.headers().get(header);
            canonical.append(header).append(':').append(value == null ? "" : value.trim().replaceAll("\\s+", " ")).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append("UNSIGNED-PAYLOAD");
        String stringToSign = "GOOG4-RSA-SHA256\n" + params.get("X-Goog-Date") + "\n" + scope[1] + "\n"
            + HexFormat.of().formatHex(sha("SHA-256", canonical.toString().getBytes(StandardCharsets.UTF_8)));
        if (key == null || !verify(key, stringToSign.getBytes(StandardCharsets.UTF_8), HexFormat.of().parseHex(params.get("X-Goog-Signature")))) {
            return xmlError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        String[] route = request.path().split("/", 3);
        NavigableMap<String, StoredObject> bucket = buckets.get(decode(route[1]));
        if (bucket == null || route.length < 3) {
            return xmlError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        String name = decode(route[2]);
        if (request.method().equals("PUT")) {
            bucket.put(name, new StoredObject(request.body(), generations.incrementAndGet(), Instant.now()));
            return new Response(200, Map.of(), new byte[0]);
        }
        StoredObject object = bucket.get(name);
        return object == null ? xmlError(404, "NoSuchKey", "The specified key does not exist.") : media(request, object);
    }

    private ObjectNode metadata(String bucket, String name, StoredObject object) {
        CRC32C crc = new CRC32C();
        crc.update(object.data());
        byte[] crcBytes = java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
        String time = DateTimeFormatter.ISO_INSTANT.format(object.updated());
        ObjectNode node = JSON.createObjectNode();
        node.put("kind", "storage#object").put("id", bucket + "/" + name + "/" + object.generation()).put("name", name)
            .put("bucket", bucket).put("generation", Long.toString(object.generation())).put("metageneration", "1")
            .put("contentType", "application/octet-stream").put("size", Integer.toString(object.data().length))
            .put("md5Hash", Base64.getEncoder().encodeToString(sha("MD5", object.data())))
            .put("crc32c", Base64.getEncoder().encodeToString(crcBytes)).put("timeCreated", time).put("updated", time);
        return node;
    }

    private static Response xmlError(int status, String code, String message) {
        return new Response(status, Map.of("Content-Type", "application/xml"),
            ("<?xml version='1.0' encoding='UTF-8'?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                params.put(decode(pair[0]), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * For runs: {@code GcsStandIn [port [bucket [config file]]]} starts the stand-in with the bucket, and writes a
     * config file of the example server whose googleCloudStorage section points at it with a new service account.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4443;
        String bucket = args.length > 1 ? args[1] : "example-bucket";
        Path config = Path.of(args.length > 2 ? args[2] : "target/gcs-stand-in.yml");
        GcsStandIn standIn = start(port);
        standIn.createBucket(bucket);
        String account = standIn.newServiceAccount("example@stand-in.iam.gserviceaccount.com");
        Files.createDirectories(config.toAbsolutePath().getParent());
        Files.writeString(config, """
            server:
              port: 5050
            googleCloudStorage:
              host: %s
              projectId: stand-in
              bucket: %s
              credentials:
                type: SERVICE_ACCOUNT
                serviceAccountJson: '%s'
              presignedUrlConfig:
                enabled: true
            """.formatted(standIn.url(), bucket, account));
        System.out.println("Google Cloud Storage stand-in at " + standIn.url() + ", bucket " + bucket + "; example server config: " + config);
    }
}
