/*
 * Checks that the Gradle, Maven and Bazel Kryo serializer registries each have exactly one entry
 * per constant of their event-type enum. The fixed sizes 243, 112 and 42 pin the enum sizes, so
 * adding or removing a constant means changing them here.
 */
package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.scan.agent.serialization.scan.event.BazelEventType;
import com.torronix.scan.agent.serialization.scan.event.EventType;
import com.torronix.scan.agent.serialization.scan.event.MavenEventType;

import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class KryoEventDataSerializerRegistryTest {

    @Test
    void eachRegistryGivesTheSerializerRegisteredForEachConstant() {
        Map<EventType, ?> gradle = new KryoEventDataSerializerRegistryGradle().getSerializers();
        Map<MavenEventType, ?> maven = new KryoEventDataSerializerRegistryMaven().getSerializers();
        Map<BazelEventType, ?> bazel = new KryoEventDataSerializerRegistryBazel().getSerializers();

        // Comparing the key set with EnumSet.allOf shows that no constant lacks a serializer and
        // that no extra key is present.
        assertThat(gradle.keySet()).isEqualTo(EnumSet.allOf(EventType.class)).hasSize(243);
        assertThat(maven.keySet()).isEqualTo(EnumSet.allOf(MavenEventType.class)).hasSize(112);
        assertThat(bazel.keySet()).isEqualTo(EnumSet.allOf(BazelEventType.class)).hasSize(42);
        // Versions of one event stay registered side by side, each with its own serializer.
        assertThat(gradle.get(EventType.BUILD_FINISHED_1_0)).isInstanceOf(BuildFinishedV1_0Serializer.class);
        assertThat(gradle.get(EventType.BUILD_FINISHED_1_1)).isInstanceOf(BuildFinishedV1_1Serializer.class);
        assertThat(maven.get(MavenEventType.MVN_GOAL_INPUTS_FILE_PROPERTY_1_1)).isInstanceOf(MavenGoalInputsFilePropertyBatchSerializer.class);
        assertThat(bazel.get(BazelEventType.BZL_BUILD_FINISHED_1_1)).isInstanceOf(BazelBuildFinished11Serializer.class);
        // No two Gradle event types share a serializer class.
        assertThat(gradle.values()).extracting(Object::getClass).doesNotHaveDuplicates();
    }
}
