package com.torronix.develocity.kubernetes.client.supportbundle.action;

import com.torronix.develocity.kubernetes.client.supportbundle.ActionExecutionContext;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;
import com.torronix.enterprise.kubernetes.client.installation.Installation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one part of a support bundle, the file {@link #outputPath()}.
 */
public interface SupportAction {

    void writeTo(OutputStream out) throws IOException;

    String getFileName();

    default String outputPath() {
        return getFileName();
    }

    /**
     * Writes the file as an entry of the bundle zip.
     */
    default void collect(ActionExecutionContext context, ZipOutputStream output) throws IOException {
        output.putNextEntry(new ZipEntry(outputPath()));
        try {
            // the entry's stream: an action closing it must not close the zip
            run(context, new FilterOutputStream(output) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        } finally {
            output.closeEntry();
        }
    }

    /**
     * Writes the file to the stream, logging it in the context.
     */
    default void run(ActionExecutionContext context, OutputStream out) throws IOException {
        long start = System.currentTimeMillis();
        context.fileStarted(outputPath());
        writeTo(out);
        context.fileCompleted(outputPath(), System.currentTimeMillis() - start);
    }

    /**
     * Whether this action applies to the installation.
     */
    default Boolean isSupported(Installation installation) {
        return true;
    }

    default void reportProgress(ProgressSink sink) {
    }

    default void setProgressSink(ProgressSink sink) {
        reportProgress(sink);
    }

    static PrintWriter failureWriter(OutputStream out) {
        return new PrintWriter(out, true, StandardCharsets.UTF_8);
    }

    static void writeFailure(Throwable failure, PrintWriter writer) {
        failure.printStackTrace(writer);
        writer.flush();
    }
}
