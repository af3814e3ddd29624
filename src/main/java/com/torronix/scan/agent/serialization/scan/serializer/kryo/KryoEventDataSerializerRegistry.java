package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.scan.agent.serialization.scan.serializer.EventDataSerializer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The serializers of one enum of event types, as {@link #registerSerializers} reports them.
 */
public abstract class KryoEventDataSerializerRegistry<T extends Enum<T>> {

    private final Map<T, EventDataSerializer<?>> serializers;

    protected KryoEventDataSerializerRegistry(Class<T> eventTypeClass) {
        Map<T, EventDataSerializer<?>> registered = new EnumMap<>(eventTypeClass);
        registerSerializers(registered::put);
        this.serializers = Collections.unmodifiableMap(registered);
    }

    protected abstract void registerSerializers(BiConsumer<T, EventDataSerializer<?>> callback);

    /**
     * The serializer registered for each event type.
     */
    public Map<T, EventDataSerializer<?>> getSerializers() {
        return serializers;
    }
}
