package com.torronix.develocity.kubernetes.client.supportbundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * What the actions of one bundle generation share: the generation log (written into the bundle as
 * {@code support-bundle-generation.log}) and the log of the files they wrote. Messages, but not details, are echoed to
 * the verbose stream when there is one.
 */
public final class ActionExecutionContext {

    private final Optional<PrintStream> verbose;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final ActionLog actionLog = new ActionLog();

    public ActionExecutionContext(Optional<PrintStream> verbose) {
        this.verbose = verbose;
    }

    public synchronized void log(String message) {
        append(message);
        verbose.ifPresent(out -> out.println(message));
    }

    public synchronized void logDetail(String detail) {
        append(detail);
    }

    public void logStackTrace(String stackTrace) {
        logDetail(stackTrace);
    }

    public void logError(Exception exception) {
        log("Error: " + exception.getMessage());
        logDetail(ExceptionUtils.getStackTrace(exception));
    }

    public void fileStarted(String path) {
        actionLog.started(path);
        logDetail("Writing " + path);
    }

    public void fileCompleted(String path, long durationMillis) {
        actionLog.completed(path, durationMillis);
        logDetail("Wrote " + path + " in " + durationMillis + " ms");
    }

    public void addMetadata(EntryMetadata metadata) {
        actionLog.addMetadata(metadata);
    }

    public synchronized byte[] logContent() {
        return log.toByteArray();
    }

    ActionLog actionLog() {
        return actionLog;
    }

    private void append(String line) {
        log.writeBytes((Instant.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
