/*
 * Provides the per-event loop shared by stream readers. readEvent checks for the end, resets the
 * field counter, lets the subclass decode one event, then advances the event counter. Subclasses
 * call nextField before each field, so fieldError and payloadSizeError can label a failure with
 * the event's position and the field's position within it.
 */
package com.torronix.scan.eventstream.read;

import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;

import java.io.IOException;
import java.util.function.IntConsumer;

abstract class EventReaderBase implements EventStreamReader {

    /**
     * Receives each payload length that the V1 and V2 readers decode, before it is checked against
     * the buffer size.
     */
    protected final IntConsumer eventSizeMetric;

    private int fieldIndex;

    private int eventIndex;

    protected EventReaderBase(IntConsumer eventSizeMetric) {
        this.eventSizeMetric = eventSizeMetric;
    }

    @Override
    public final boolean readEvent(EventSink eventSink) throws IOException {
        if (isExhausted()) { return false; }

        // Starts at -1 so the first nextField call in readEventBody numbers that field 0.
        fieldIndex = -1;
        readEventBody(eventSink);
        // Reached only when readEventBody returns normally, so an error message names the failing
        // event by its index, counted from 0.
        eventIndex++;

        // Reports whether more events remain, so this returns false right after the last event has
        // been delivered to the sink.
        return !isExhausted();
    }

    /**
     * Whether the end of the event stream has been reached.
     */
    public abstract boolean isExhausted();

    /**
     * Read a single event. The implementation is expected to handle filtering and payload skipping (if necessary).
     * All errors should be reported as {@link EventReadException}.
     */
    protected abstract void readEventBody(EventSink eventSink) throws IOException;

    protected void nextField() {
        fieldIndex++;
    }

    protected IllegalStateException fieldError(String name, String message) {
        return fieldError(name, message, null);
    }

    protected IllegalStateException fieldError(String name, Throwable throwable) {
        return fieldError(name, throwable.getMessage(), throwable);
    }

    protected IllegalStateException fieldError(String name, String message, Throwable cause) {
        return new IllegalStateException("Event " + eventIndex + " is invalid - [" + fieldIndex + "] " + name + ": " + message, cause);
    }

    protected EventStreamReader.EventSizeException payloadSizeError(VersionedEventType type, long actualSize, long maxSize) {
        return new EventStreamReader.EventSizeException(String.format(
            "Data payload size %d of event %d exceeds max allowed size of %d (type: %s)",
            actualSize,
            eventIndex,
            maxSize,
            type.typeName()),
            type,
            actualSize,
            maxSize
        );
    }
}
