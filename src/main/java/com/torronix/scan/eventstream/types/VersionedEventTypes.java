package com.torronix.scan.eventstream.types;

import com.torronix.scan.agent.serialization.scan.event.BazelEventType;
import com.torronix.scan.agent.serialization.scan.event.MavenEventType;
import com.torronix.scan.agent.serialization.scan.events.EventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The constants of the versioned event enums (Gradle, Maven, Bazel), by version and by id.
 */
public final class VersionedEventTypes {

    private static final List<VersionedEventType> ALL = Stream.<VersionedEventType[]>of(
        com.torronix.scan.agent.serialization.scan.event.EventType.values(),
        MavenEventType.values(),
        BazelEventType.values()
    ).flatMap(Arrays::stream).toList();

    private static final Map<Short, VersionedEventType> BY_ID = ALL.stream()
        .collect(Collectors.toMap(VersionedEventType::id, Function.identity()));

    private static final Map<String, VersionedEventType> BY_TYPE_NAME = ALL.stream()
        .collect(Collectors.toMap(VersionedEventType::typeName, Function.identity()));

    private VersionedEventTypes() {
    }

    static List<VersionedEventType> all() {
        return ALL;
    }

    /**
     * The given version of the event type; {@link IllegalStateException} when there is no such version.
     */
    public static VersionedEventType of(EventType type, short majorVersion, short minorVersion) {
        VersionedEventType versionedType = BY_TYPE_NAME.get(type.name() + "_" + majorVersion + "_" + minorVersion);
        if (versionedType == null) {
            throw new IllegalStateException("Unknown version " + majorVersion + "." + minorVersion + " of event type " + type);
        }
        return versionedType;
    }

    /**
     * The versioned event type with the id; {@link IllegalArgumentException} when there is none.
     */
    public static VersionedEventType byId(short id) {
        VersionedEventType versionedType = BY_ID.get(id);
        if (versionedType == null) {
            throw new IllegalArgumentException("Unknown event type id " + id);
        }
        return versionedType;
    }
}
