/*
 * Streams the actions' files into one zip at the given path and appends the shared generation log
 * as the final entry on close. The zip is opened by the first add, so a generation that adds no
 * action creates no file, and close then writes nothing.
 */
package com.torronix.develocity.kubernetes.client.supportbundle;

import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The bundle zip, created when the first action is added; closing it adds the generation log.
 */
public final class BundleArchive implements AutoCloseable {

    static final String GENERATION_LOG = "support-bundle-generation.log";

    private final Path path;
    private final ActionExecutionContext context;
    private ZipOutputStream zip;

    public BundleArchive(Path path, ActionExecutionContext context) throws IOException {
        this.path = path;
        this.context = context;
    }

    public void add(SupportAction action) throws IOException {
        if (zip == null) {
            // Opening the stream creates the file or truncates an existing one at the path.
            zip = new ZipOutputStream(Files.newOutputStream(path));
        }
        action.collect(context, zip);
    }

    public boolean isCreated() {
        return zip != null;
    }

    public Path path() {
        return path;
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            // The log is read at close, so it holds everything logged until now; the try closes
            // the zip even if writing this entry fails.
            try (ZipOutputStream out = zip) {
                out.putNextEntry(new ZipEntry(GENERATION_LOG));
                out.write(context.logContent());
                out.closeEntry();
            }
        }
    }
}
