package com.torronix.scan.agent.serialization.scan.serializer;

/**
 * Serializes the data of one version of an event type.
 */
public interface EventDataSerializer<T> {
}
