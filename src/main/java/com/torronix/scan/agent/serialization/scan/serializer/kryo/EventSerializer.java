package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.scan.agent.serialization.scan.serializer.EventDataSerializer;

/**
 * Base of the serializers the registries create.
 */
abstract class EventSerializer implements EventDataSerializer<Object> {
}
