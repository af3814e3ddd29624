/*
 * Declares the reader contract for scan event streams: the sink and filter callbacks, the
 * exceptions readers raise, and the factory methods. Each create overload fills in defaults
 * (compression on, a no-op size metric, an accept-all filter, buffering on) and passes them to the
 * full overload, which picks a V2 or V1 reader by serialization format. Callers loop on readEvent,
 * which pushes each accepted event to the sink, and then close the reader.
 */
package com.torronix.scan.eventstream.read;

import com.torronix.scan.agent.serialization.scan.events.EventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;
import com.torronix.scan.eventstream.codec.binary.SerializationFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.function.IntConsumer;

public interface EventStreamReader extends AutoCloseable {

    /**
     * These field names label per-field error messages for the payload length and the payload
     * bytes.
     */
    String DATA_LENGTH_FIELD = "dataLength";
    String DATA_FIELD = "data";

    interface EventSink {

        /**
         * Discards every event, while readEvent still advances through the stream.
         */
        EventSink NOOP = (__, ___, ____) -> {
            // NOOP
        };

        /**
         * Receives each accepted event's metadata and payload. In V1EventReader and V2EventReader,
         * data is a view of one pooled buffer that the next event reuses, so its contents must be
         * consumed or copied before the sink returns.
         */
        void write(
            BuildEventMetadata metadata,
            ByteBuffer data,
            VersionedEventType versionedEventType
        ) throws IOException;
    }

    interface EventFilter {
        EventFilter ACCEPT_ALL = eventType -> true;
        EventFilter ACCEPT_NONE = eventType -> false;

        boolean shouldRead(EventType eventType);

        static EventFilter forTypes(Set<? extends EventType> types) {
            // An empty set yields ACCEPT_NONE, so every event is skipped; otherwise each type is
            // tested with the set's contains method.
            return types.isEmpty() ? ACCEPT_NONE : types::contains;
        }
    }

    /**
     * Read a single event from the scan payload.
     */
    boolean readEvent(EventSink eventSink) throws IOException;

    /**
     * Close this {@link AutoCloseable}, releasing any underlying resources.
     *
     * @throws IOException on unexpected IO error
     */
    @Override
    void close() throws IOException;

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool
    ) {
        // Defaults to a compressed stream.
        return create(eventStreamSerializationFormat, scanPayloadStream, eventPayloadBufferPool, true);
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        boolean compressed
    ) {
        // Defaults to no size metric and to accepting all events.
        return create(eventStreamSerializationFormat, scanPayloadStream, eventPayloadBufferPool, noopSizeMetric(), EventFilter.ACCEPT_ALL, compressed);
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        EventFilter filter
    ) {
        return create(eventStreamSerializationFormat, scanPayloadStream, eventPayloadBufferPool, noopSizeMetric(), filter, true);
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        EventFilter filter,
        boolean compressed
    ) {
        return create(eventStreamSerializationFormat, scanPayloadStream, eventPayloadBufferPool, noopSizeMetric(), filter, compressed);
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventFilter eventFilter
    ) {
        return create(
            eventStreamSerializationFormat,
            scanPayloadStream,
            eventPayloadBufferPool,
            eventSizeMetric,
            eventFilter,
            true
        );
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventFilter eventFilter,
        boolean compressed
    ) {
        return create(
            eventStreamSerializationFormat,
            scanPayloadStream,
            eventPayloadBufferPool,
            eventSizeMetric,
            eventFilter,
            true,
            compressed
        );
    }

    static EventStreamReader create(
        SerializationFormat eventStreamSerializationFormat,
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventFilter eventFilter,
        boolean buffering,
        boolean compressed
    ) {
        // The V1 reader takes neither buffering nor compressed and always wraps the stream in
        // gzip, so these two flags only affect V2.
        return switch (eventStreamSerializationFormat) {
            case V2 -> new V2EventReader(scanPayloadStream, eventPayloadBufferPool, eventSizeMetric, eventFilter, buffering, compressed);
            case V1 -> new V1EventReader(scanPayloadStream, eventPayloadBufferPool, eventSizeMetric, eventFilter);
        };
    }

    /**
     * Returns a metric that ignores every size.
     */
    private static IntConsumer noopSizeMetric() {
        return s -> {
        };
    }

    /**
     * Raised when an event's declared payload length exceeds the pooled buffer's capacity. It
     * carries the event type, the declared size and that capacity.
     */
    final class EventSizeException extends RuntimeException {
        public final VersionedEventType eventType;
        public final long eventSize;
        public final long eventSizeLimit;

        EventSizeException(String message, VersionedEventType eventType, long eventSize, long eventSizeLimit) {
            super(message);
            this.eventType = eventType;
            this.eventSize = eventSize;
            this.eventSizeLimit = eventSizeLimit;
        }
    }

    /**
     * Wraps IO and decoding failures raised while reading an event or opening a V2 stream.
     */
    final class EventReadException extends RuntimeException {
        EventReadException(Throwable cause) {
            super(cause);
        }
    }
}
