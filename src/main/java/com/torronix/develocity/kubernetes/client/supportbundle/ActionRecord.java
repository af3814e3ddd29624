package com.torronix.develocity.kubernetes.client.supportbundle;

import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import java.util.List;

/**
 * One file of the bundle in the manifest: started only, or completed in {@code durationMillis}.
 */
@KeepMethodNames
@KeepNonTransientFieldNames
public record ActionRecord(String path, Status status, Long durationMillis, List<EntryMetadata> metadata) {

    public enum Status {
        STARTED, COMPLETED
    }
}
