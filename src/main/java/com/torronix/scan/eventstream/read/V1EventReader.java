/*
 * Decodes the V1 event stream from gzip-compressed input through a Kryo Input. Each event holds a
 * type name with its length, a major and a minor version, a timestamp, an optional actual
 * timestamp behind a boolean flag, and an ordinal, followed by a payload length and the payload
 * bytes. Every value is absolute rather than relative to the previous event. Events that pass the
 * filter are copied into the pooled payload buffer and sent to the sink; the others have their
 * payload skipped.
 */
package com.torronix.scan.eventstream.read;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.torronix.enterprise.java.io.Closeables;
import com.torronix.scan.agent.serialization.scan.events.EventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;
import com.torronix.scan.eventstream.types.EventTypes;
import com.torronix.scan.eventstream.types.VersionedEventTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

public final class V1EventReader extends EventReaderBase {

    /**
     * Caps the declared type-name length and sizes typeBuffer, so any accepted name fits.
     */
    public final static int MAX_TYPE_LENGTH = EventTypes.maxTypeLength();

    private final Input input;

    /**
     * A buffer into which we read the event type name of each event.
     */
    private final byte[] typeBuffer;

    /**
     * Acquired once from the pool and reused for every event until close.
     */
    private final PooledBuffer payloadBuffer;

    private final EventStreamReader.EventFilter eventFilter;

    public V1EventReader(
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventStreamReader.EventFilter eventFilter
    ) {
        super(eventSizeMetric);

        // Constructing the gzip stream reads the gzip header right away, so input that is not gzip
        // fails here with UncheckedIOException.
        this.input = new Input(openGzip(scanPayloadStream));
        this.typeBuffer = new byte[MAX_TYPE_LENGTH];
        this.payloadBuffer = eventPayloadBufferPool.acquire();
        this.eventFilter = eventFilter;
    }

    @Override
    protected void readEventBody(EventStreamReader.EventSink eventSink) throws EventReadException {
        try {
            // the read-count before starting reading the header
            long readCountBefore = input.total();

            // we read all the information we can follow up with.

            // read event type name
            EventType eventType = readEventType();

            // read event type version
            VersionedEventType versionedEventType = readVersionedType(eventType);
            long timestamp = readTimestamp("timestamp");
            // A null from readOptionalLong means the flag was false, and it maps to the sentinel.
            long actualTimestamp = Optional.ofNullable(readOptionalLong("actualTimestamp")).orElse(BuildEventMetadata.NO_ACTUAL_TIMESTAMP);
            int ordinal = readBoundedInt("ordinal", Integer.MAX_VALUE);


            // the header size is determined by the difference in the read-count after finishing reading the header
            // and the read-count before we started reading it
            long headerSize = input.total() - readCountBefore;

            // headerSize covers the type through the ordinal but not the payload length field,
            // which both branches below read next.
            if (eventFilter.shouldRead(eventType)) {
                // Using the event size from the header, read the right amount of bytes
                ByteBuffer data = readPayload(versionedEventType);
                // remaining() equals the declared payload length, because readPayload sets the
                // limit to it.
                int eventSize = data.remaining();

                // Pass the read in bytes and metadata to the sink
                eventSink.write(
                    new BuildEventMetadata(timestamp, actualTimestamp, ordinal, eventType, eventSize, (int) headerSize),
                    data,
                    versionedEventType
                );
            } else {
                // Skip the unwanted data payload of this event and do not pass it to the sink
                skipEvent(versionedEventType);
            }
        } catch (IOException | IllegalStateException ex) {
            // IllegalStateException comes from fieldError. EventSizeException is not caught here
            // and reaches the caller as is.
            throw new EventReadException(ex);
        }
    }

    @Override
    public boolean isExhausted() {
        return input.eof();
    }

    protected int readBoundedInt(String name, int max) {
        int i = readIntField(name);
        // readIntField already rejects negatives, so this only enforces the upper limit; with
        // Integer.MAX_VALUE it adds no check.
        if (i > max) {
            throw fieldError(name, i + " is not between 0 and " + max);
        }
        return i;
    }

    protected int readIntField(String name) {
        // Counted before the read, so a failure names this field's index.
        nextField();
        int i;
        try {
            i = input.readInt(true);
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
        if (i < 0) {
            throw fieldError(name, i + " is not positive");
        }
        return i;
    }

    private EventType readEventType() {
        try {
            int typeLength = readBoundedInt("typeLength", MAX_TYPE_LENGTH);
            readBytesInto("type", typeLength, typeBuffer);
            // Decodes only the first typeLength bytes, since the buffer still holds bytes from any
            // longer earlier name.
            return EventTypes.decode(typeLength, typeBuffer);
        } catch (IllegalArgumentException e) {
            throw fieldError("type", e);
        }
    }

    private void readBytesInto(String name, int length, byte[] dest) {
        try {
            nextField();
            // Checked before the read, so an oversized length fails with a field error rather than
            // an index error.
            if (length > dest.length) {
                throw fieldError(name, "destination array is " + dest.length + " long, read length is " + length);
            }
            int read = input.read(dest, 0, length);
            if (read < length) {
                throw fieldError(name, "read " + read + " bytes, expecting " + length);
            }
        } catch (KryoException e) {
            throw fieldError(name, e);
        }
    }

    private VersionedEventType readVersionedType(EventType type) {
        return VersionedEventTypes.of(
            type,
            readShortField("majorVersion"),
            readShortField("minorVersion")
        );
    }

    private short readShortField(String name) {
        // Versions are signed shorts on the wire, and negative ones are rejected.
        short i = readShort(name);
        if (i < 0) {
            throw fieldError(name, i + " is not positive");
        }
        return i;
    }

    private short readShort(String name) {
        try {
            nextField();
            return input.readShort();
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
    }

    private long readTimestamp(String name) {
        // The field counter advances here rather than in readNonNegativeLong, because
        // readOptionalLong also calls that method after its own nextField; this way the flag and
        // its value share one index.
        nextField();
        return readNonNegativeLong(name);
    }

    private long readNonNegativeLong(String name) {
        long l;
        try {
            l = input.readLong(true);
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
        if (l < 0) {
            throw fieldError(name, l + " is not positive");
        }
        return l;
    }

    private Long readOptionalLong(String name) {
        try {
            nextField();
            boolean hasLong = input.readBoolean();
            if (!hasLong) {
                return null;
            }

            return readNonNegativeLong(name);
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
    }

    private void skipEvent(VersionedEventType versionedEventType) {
        // The length is read and size-checked even for skipped events, so a skipped payload larger
        // than the buffer still throws EventSizeException.
        int dataLength = readPayloadLength(versionedEventType);
        nextField();
        try {
            input.skip(dataLength);
        } catch (KryoException e) {
            throw fieldError(DATA_FIELD, e);
        }
    }

    private ByteBuffer readPayload(VersionedEventType versionedEventType) {
        int payloadSize = readPayloadLength(versionedEventType);
        readBytesInto(DATA_FIELD, payloadSize, payloadBuffer.bytes);
        // Returns the shared buffer from position 0 up to the payload size; the next event
        // overwrites it.
        return payloadBuffer.buffer.position(0).limit(payloadSize);
    }

    private int readPayloadLength(VersionedEventType versionedEventType) {
        int dataLength = readBoundedInt(DATA_LENGTH_FIELD, Integer.MAX_VALUE);
        // The metric sees every declared length, including one about to be rejected as too large.
        eventSizeMetric.accept(dataLength);
        if (dataLength > payloadBuffer.bytes.length) {
            throw payloadSizeError(versionedEventType, dataLength, payloadBuffer.bytes.length);
        }
        return dataLength;
    }

    private static GZIPInputStream openGzip(InputStream stream) {
        try {
            return new GZIPInputStream(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // Returns the payload buffer to the pool and closes the Input, which closes the gzip
        // stream and the stream beneath it.
        Closeables.closeAll(payloadBuffer, input);
    }
}
