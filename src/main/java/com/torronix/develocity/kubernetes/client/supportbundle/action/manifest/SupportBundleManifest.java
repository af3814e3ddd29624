/*
 * Defines the data shape of the manifest that ManifestAction serializes to JSON. The nested
 * ManifestApplication pairs an application name with its version, and generatorVersion may be
 * null.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.manifest;

import com.torronix.develocity.kubernetes.client.supportbundle.ActionRecord;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import java.util.List;
import javax.annotation.Nullable;

@KeepMethodNames
@KeepNonTransientFieldNames
record SupportBundleManifest(
    String namespace,
    String generationMethod,
    @Nullable String generatorVersion,
    String started,
    String finished,
    String duration,
    String appDistribution,
    List<ManifestApplication> applications,
    List<ActionRecord> actions
) {
    @Nullable
    public String generatorVersion() {
        return generatorVersion;
    }

    @KeepMethodNames
    @KeepNonTransientFieldNames
    record ManifestApplication(String name, String version) {}
}
