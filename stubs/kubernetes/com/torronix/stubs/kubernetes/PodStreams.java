// Part of the Kubernetes stand-in: the websocket streams of pod exec (run on this machine) and port-forward (relayed to
// local ports), in the channel framing of the v4.channel.k8s.io protocol, and the close of the mock server's watches.
package com.torronix.stubs.kubernetes;

import io.fabric8.mockwebserver.http.Response;
import io.fabric8.mockwebserver.http.WebSocket;
import io.fabric8.mockwebserver.http.WebSocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class PodStreams {

    private static final byte STDOUT = 1;
    private static final byte STDERR = 2;
    private static final byte STATUS = 3;

    private PodStreams() {
    }

    /**
     * Runs the exec's {@code command} parameters as one process with the pod's environment, streaming its output, then
     * sends its exit status. Paths under /opt/gradle/ in the command are those under the pods' root directory.
     */
    static WebSocketListener exec(String query, Map<String, String> environment, Path podRoot) {
        List<String> command = parameters(query, "command").stream()
            .map(argument -> argument.replace("/opt/gradle/", podRoot.resolve("opt/gradle") + "/"))
            .toList();
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Thread.ofPlatform().daemon().start(() -> {
                    String status;
                    try {
                        ProcessBuilder builder = new ProcessBuilder(command);
                        builder.environment().putAll(environment);
                        Process process = builder.start();
                        process.getOutputStream().close();
                        Thread err = Thread.ofPlatform().daemon().start(() -> pump(process.getErrorStream(), STDERR, webSocket));
                        pump(process.getInputStream(), STDOUT, webSocket);
                        err.join();
                        int exitCode = process.waitFor();
                        status = exitCode == 0
                            ? "{\"metadata\":{},\"status\":\"Success\"}"
                            : "{\"metadata\":{},\"status\":\"Failure\",\"message\":\"command terminated with non-zero exit code\","
                                + "\"reason\":\"NonZeroExitCode\",\"details\":{\"causes\":[{\"reason\":\"ExitCode\",\"message\":\"" + exitCode + "\"}]}}";
                    } catch (IOException | InterruptedException e) {
                        status = "{\"metadata\":{},\"status\":\"Failure\",\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}";
                    }
                    webSocket.send(frame(STATUS, status.getBytes(StandardCharsets.UTF_8), 0, status.length()));
                    webSocket.close(1000, "");
                });
            }
        };
    }

    /**
     * Connects the forward of the pod's port to the local port relayed for it, copying bytes both ways.
     */
    static WebSocketListener portForward(String query, Map<Integer, Integer> relays) {
        int port = Integer.parseInt(parameters(query, "ports").get(0));
        return new WebSocketListener() {
            private Socket socket;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                byte[] portBytes = {(byte) port, (byte) (port >> 8)};
                webSocket.send(frame((byte) 0, portBytes, 0, 2));
                webSocket.send(frame((byte) 1, portBytes, 0, 2));
                Integer localPort = relays.get(port);
                try {
                    socket = new Socket(InetAddress.getLoopbackAddress(), localPort == null ? 0 : localPort);
                } catch (IOException e) {
                    byte[] message = ("nothing listens on port " + port).getBytes(StandardCharsets.UTF_8);
                    webSocket.send(frame((byte) 1, message, 0, message.length));
                    webSocket.close(1000, "");
                    return;
                }
                Thread.ofPlatform().daemon().start(() -> {
                    pump(socketInput(), (byte) 0, webSocket);
                    webSocket.close(1000, "");
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, byte[] bytes) {
                if (bytes.length > 1 && bytes[0] == 0 && socket != null) {
                    try {
                        OutputStream out = socket.getOutputStream();
                        out.write(bytes, 1, bytes.length - 1);
                        out.flush();
                    } catch (IOException e) {
                        webSocket.close(1011, e.getMessage());
                    }
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                    // already closed
                }
            }

            private InputStream socketInput() {
                try {
                    return socket.getInputStream();
                } catch (IOException e) {
                    return InputStream.nullInputStream();
                }
            }
        };
    }

    /**
     * The mock server's watch, when closed, waits for its sender, whose last write may need the event loop that the
     * close arrives on: that froze the event loop, and the requests it serves, for 30 s. Its close runs on a thread of
     * its own.
     */
    static WebSocketListener closedOffEventLoop(WebSocketListener watch) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                watch.onOpen(webSocket, response);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                watch.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Thread.ofPlatform().daemon().start(() -> watch.onClosed(webSocket, code, reason));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
                Thread.ofPlatform().daemon().start(() -> watch.onFailure(webSocket, failure, response));
            }
        };
    }

    private static void pump(InputStream in, byte channel, WebSocket webSocket) {
        byte[] buffer = new byte[8192];
        try (in) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                webSocket.send(frame(channel, buffer, 0, n));
            }
        } catch (IOException ignored) {
            // the other side went away
        }
    }

    private static byte[] frame(byte channel, byte[] data, int offset, int length) {
        byte[] frame = new byte[length + 1];
        frame[0] = channel;
        System.arraycopy(data, offset, frame, 1, length);
        return frame;
    }

    private static List<String> parameters(String query, String name) {
        List<String> values = new ArrayList<>();
        Arrays.stream(query.split("&")).map(p -> p.split("=", 2))
            .filter(p -> p.length == 2 && p[0].equals(name))
            .forEach(p -> values.add(URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
        return values;
    }
}
