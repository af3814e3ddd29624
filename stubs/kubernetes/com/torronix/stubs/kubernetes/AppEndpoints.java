// Part of the Kubernetes stand-in: a local stand-in of the app pod's endpoints that the admin CLI and the services
// reach (through port-forward, or curl in an exec'd command): the system password reset, the licences, the admin
// notification test and disabling the default identity provider. Each checks the pod's local token.
package com.torronix.stubs.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torronix.security.password.PasswordPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AppEndpoints implements AutoCloseable {

    private final HttpServer server;
    private final String token;
    private volatile String systemPassword;
    private volatile boolean defaultIdentityProviderEnabled = true;
    private volatile int notificationTests;

    AppEndpoints(Path tokenFile) throws IOException {
        token = Files.readString(tokenFile).trim();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/system-auth/reset", exchange -> respond(exchange, "POST", () -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String password = form.startsWith("password=") ? URLDecoder.decode(form.substring(9), StandardCharsets.UTF_8) : null;
            if (!PasswordPolicy.isValid(password)) {
                return new Reply(400, PasswordPolicy.description());
            }
            systemPassword = password;
            return new Reply(200, "");
        }));
        server.createContext("/info/secure/licenses", exchange -> respond(exchange, "GET",
            () -> new Reply(200, Files.readString(Path.of("stubs/kubernetes/licenses.json")))));
        server.createContext("/info/secure/admin-notification-test", exchange -> respond(exchange, "GET", () -> {
            notificationTests++;
            return new Reply(200, "Test notification sent to the system administrators.\n");
        }));
        server.createContext("/info/secure/disable-default-identity-provider", exchange -> respond(exchange, "POST", () -> {
            defaultIdentityProviderEnabled = false;
            return new Reply(200, "");
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String systemPassword() {
        return systemPassword;
    }

    public boolean defaultIdentityProviderEnabled() {
        return defaultIdentityProviderEnabled;
    }

    public int notificationTests() {
        return notificationTests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange, String method, Handler handler) throws IOException {
        Reply reply;
        if (!exchange.getRequestMethod().equals(method)) {
            reply = new Reply(405, "");
        } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-Local-Token"))) {
            reply = new Reply(401, "Unauthorized");
        } else {
            reply = handler.handle();
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private record Reply(int status, String body) {
    }

    private interface Handler {
        Reply handle() throws IOException;
    }
}
