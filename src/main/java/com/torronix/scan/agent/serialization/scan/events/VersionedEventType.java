package com.torronix.scan.agent.serialization.scan.events;

import com.torronix.scan.eventstream.types.EventTypes;

/**
 * One version of an event type's data, named NAME_MAJOR_MINOR, with the id a V2 event stream writes for it.
 */
public interface VersionedEventType {

    String name();

    short id();

    default EventType eventType() {
        return EventTypes.of(this);
    }

    default String typeName() {
        return name();
    }
}
