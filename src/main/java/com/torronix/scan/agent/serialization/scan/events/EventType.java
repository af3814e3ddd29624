package com.torronix.scan.agent.serialization.scan.events;

/**
 * The type of a build event, whatever the version of its data.
 */
public interface EventType {

    String name();
}
