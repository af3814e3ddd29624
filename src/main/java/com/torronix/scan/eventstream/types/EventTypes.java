package com.torronix.scan.eventstream.types;

import com.torronix.scan.agent.serialization.scan.events.EventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The event types of the versioned event enums, by the name a V1 event stream writes for them: the constant's name
 * without its version (TASK_FINISHED for TASK_FINISHED_1_8).
 */
public final class EventTypes {

    private static final Map<String, EventType> BY_NAME = new HashMap<>();

    private static final Map<VersionedEventType, EventType> BY_VERSION = new HashMap<>();

    private static final int MAX_TYPE_LENGTH;

    static {
        for (VersionedEventType versionedType : VersionedEventTypes.all()) {
            String typeName = versionedType.typeName();
            String name = typeName.substring(0, typeName.lastIndexOf('_', typeName.lastIndexOf('_') - 1));
            BY_VERSION.put(versionedType, BY_NAME.computeIfAbsent(name, Name::new));
        }
        MAX_TYPE_LENGTH = BY_NAME.keySet().stream().mapToInt(String::length).max().orElse(0);
    }

    private EventTypes() {
    }

    public static int maxTypeLength() {
        return MAX_TYPE_LENGTH;
    }

    /**
     * The event type named by the first {@code length} bytes of the buffer; {@link IllegalArgumentException} when
     * there is none.
     */
    public static EventType decode(int length, byte[] buffer) {
        String name = new String(buffer, 0, length, StandardCharsets.US_ASCII);
        EventType type = BY_NAME.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown event type '" + name + "'");
        }
        return type;
    }

    /**
     * The event type of which the given is a version.
     */
    public static EventType of(VersionedEventType versionedType) {
        return BY_VERSION.get(versionedType);
    }

    private record Name(String name) implements EventType {

        @Override
        public String toString() {
            return name;
        }
    }
}
