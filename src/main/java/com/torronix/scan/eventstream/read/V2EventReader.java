/*
 * Decodes the V2 event stream, in which each event header is delta-encoded against the previous
 * event. The constructor first reads a plain scan header that must declare V2 and carry producer
 * info, then reads the rest, gzip-compressed or not, through ScanInput. For each event, a flags
 * value says which of type, timestamp, actual timestamp and ordinal are present. An absent type,
 * timestamp or ordinal comes from lastType, lastTimestamp or lastOrdinal, and an absent actual
 * timestamp becomes NO_ACTUAL_TIMESTAMP. Those fields are updated only after the payload is read
 * or skipped.
 */
package com.torronix.scan.eventstream.read;

import com.esotericsoftware.kryo.KryoException;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.enterprise.java.io.Closeables;
import com.torronix.enterprise.java.math.NumberConversions;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;
import com.torronix.scan.agent.serialization.scan.serializer.ScanInput;
import com.torronix.scan.agent.serialization.scan.serializer.kryo.BitFlags;
import com.torronix.scan.eventstream.codec.binary.SerializationFormat;
import com.torronix.scan.eventstream.types.VersionedEventTypes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

public final class V2EventReader extends EventReaderBase {

    private final ScanInput serializer;

    /**
     * These delta bases are all zero before the first event. A first event without the ordinal
     * flag therefore gets ordinal 1, and one without the timestamp flag gets timestamp 0.
     */
    private short lastType;
    private long lastTimestamp;
    private int lastOrdinal;

    private final PooledBuffer payloadBuffer;

    private final EventStreamReader.EventFilter eventFilter;

    public V2EventReader(
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventStreamReader.EventFilter eventFilter,
        boolean buffering
    ) {
        this(
            scanPayloadStream,
            eventPayloadBufferPool,
            eventSizeMetric,
            eventFilter,
            buffering,
            true
        );
    }

    public V2EventReader(
        InputStream scanPayloadStream,
        PayloadBufferPool eventPayloadBufferPool,
        IntConsumer eventSizeMetric,
        EventStreamReader.EventFilter eventFilter,
        boolean buffering,
        boolean compress
    ) {
        super(eventSizeMetric);

        try {
            // The header must declare the V2 format and carry scan producer info
            readHeader(scanPayloadStream);

            // Without buffering, the gzip and ScanInput buffers shrink to one byte each, which
            // limits how far they read ahead of the current event.
            int inputBufferSize = buffering ? 65536 : 1;
            int pagePoolBufferSize = buffering ? 4096 : 1;
            this.serializer = new ScanInput(
                compress ? new GZIPInputStream(scanPayloadStream, inputBufferSize) : scanPayloadStream,
                pagePoolBufferSize
            );

            this.payloadBuffer = eventPayloadBufferPool.acquire();
            this.eventFilter = eventFilter;
        } catch (IOException ex) {
            // IOException from the header or the gzip setup is wrapped here; other exceptions pass
            // through.
            throw new EventReadException(ex);
        }
    }

    private static void readHeader(InputStream scanPayloadStream) throws IOException {
        ScanHeader headerEvent = ScanHeaderReader.read(scanPayloadStream, true);
        Preconditions.checkEquals(headerEvent.format, SerializationFormat.V2);
        Preconditions.checkArgument(headerEvent.producerInfo.isPresent(), () -> "No scan producer info in scan header");
    }

    @Override
    protected void readEventBody(EventStreamReader.EventSink eventSink) throws EventReadException {
        try {
            // the read-count before starting reading the header
            long readCountBefore = serializer.bytesRead();

            // we read all the information we can follow up with.
            short header = readFlags();

            // Bit 0 marks a type delta, bit 1 a timestamp delta, bit 2 an actual-timestamp offset
            // and bit 3 an ordinal delta. A clear bit means that field is absent from the stream.
            boolean hasVersionedType = BitFlags.isSet(header, 0);
            boolean hasTimestamp = BitFlags.isSet(header, 1);
            boolean hasActualTimestamp = BitFlags.isSet(header, 2);
            boolean hasOrdinal = BitFlags.isSet(header, 3);

            VersionedEventType versionedEventType = readType(hasVersionedType);

            // For example, a previous timestamp of 1000 and a delta of 5 give 1005; with bit 1
            // clear, the event reuses 1000.
            long timestamp = hasTimestamp ? (lastTimestamp + readLongField("timestamp")) : lastTimestamp;
            // This is an offset from this event's timestamp, not from the previous actual one:
            // 1005 plus 3 gives 1008. An offset of 0 is rejected by BuildEventMetadata, and
            // NO_ACTUAL_TIMESTAMP is the sentinel for none.
            long actualTimestamp = hasActualTimestamp ? (timestamp + readLongField("actualTimestamp")) : BuildEventMetadata.NO_ACTUAL_TIMESTAMP;
            // The sum is formed as a long and narrowed by toInt, so lastOrdinal 10 plus a delta of
            // 2 gives 12; without the flag the ordinal is 11.
            int ordinal = hasOrdinal ? NumberConversions.toInt((long) lastOrdinal + readIntField("ordinal")) : (lastOrdinal + 1);

            // the header size is determined by the difference in the read-count after finishing reading the header
            // and the read-count before we started reading it
            long headerSize = serializer.bytesRead() - readCountBefore;

            // headerSize covers the flags through the ordinal but not the payload length, which
            // both branches read next.
            if (eventFilter.shouldRead(versionedEventType.eventType())) {
                // Using the event size from the header, read the right amount of bytes
                ByteBuffer data = readPayload(versionedEventType);

                // Pass the read in bytes and metadata to the sink
                eventSink.write(
                    new BuildEventMetadata(timestamp, actualTimestamp, ordinal, versionedEventType, data.remaining(), (int) headerSize),
                    data,
                    versionedEventType
                );
            } else {
                // Skip the unwanted data payload of this event and do not pass it to the sink
                skipEvent(versionedEventType);
            }

            // Set only after the payload is consumed, so if any step above throws, the bases keep
            // the previous event's values.
            this.lastType = versionedEventType.id();
            this.lastTimestamp = timestamp;
            this.lastOrdinal = ordinal;
        } catch (IOException | IllegalStateException ex) {
            throw new EventReadException(ex);
        }
    }

    @Override
    public boolean isExhausted() {
        return serializer.atEnd();
    }

    private short readFlags() {
        try {
            nextField();
            return NumberConversions.toShort(serializer.readVarInt(true));
        } catch (RuntimeException e) {
            throw fieldError("header", e);
        }
    }

    private int readIntField(String name) {
        try {
            nextField();
            return serializer.readVarInt(false);
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
    }

    private long readLongField(String name) {
        try {
            nextField();
            return serializer.readVarLong(false);
        } catch (RuntimeException e) {
            throw fieldError(name, e);
        }
    }

    private VersionedEventType readType(boolean hasType) {
        try {
            return VersionedEventTypes.byId(
                hasType ? NumberConversions.toShort(lastType + readIntField("versionedEventType")) : lastType
            );
        } catch (IllegalArgumentException e) {
            throw fieldError("versionedEventType", e);
        }
    }

    private void skipEvent(VersionedEventType versionedEventType) {
        // The length is read and size-checked even for skipped events, so a skipped payload larger
        // than the buffer still throws EventSizeException.
        int dataLength = readPayloadLength(versionedEventType);
        nextField();
        try {
            serializer.skipBytes(dataLength);
        } catch (KryoException e) {
            throw fieldError(DATA_FIELD, e);
        }
    }

    private ByteBuffer readPayload(VersionedEventType versionedEventType) {
        int payloadSize = readPayloadLength(versionedEventType);
        readPayloadBytes(payloadSize, payloadBuffer.bytes);
        // Returns the shared buffer from position 0 up to the payload size; the next event
        // overwrites it.
        return payloadBuffer.buffer.position(0).limit(payloadSize);
    }

    private int readPayloadLength(VersionedEventType versionedEventType) {
        nextField();
        int dataLength = serializer.readVarInt(true);
        // Read with true as the second argument, unlike the deltas, and a negative result is
        // rejected explicitly.
        if (dataLength < 0) {
            throw fieldError(DATA_LENGTH_FIELD, dataLength + " is not positive");
        }

        // Reported before the size check, so oversized payloads are still counted.
        eventSizeMetric.accept(dataLength);
        if (dataLength > payloadBuffer.bytes.length) {
            throw payloadSizeError(versionedEventType, dataLength, payloadBuffer.bytes.length);
        }
        return dataLength;
    }

    private void readPayloadBytes(int length, byte[] dest) {
        try {
            nextField();
            if (length > dest.length) {
                throw fieldError(DATA_FIELD, "destination array is " + dest.length + " long, read length is " + length);
            }

            int read = serializer.read(dest, 0, length);
            if (read < length) {
                throw fieldError(DATA_FIELD, "read " + read + " bytes, expecting " + length);
            }
        } catch (KryoException e) {
            throw fieldError(DATA_FIELD, e);
        }
    }

    @Override
    public void close() {
        // Returns the payload buffer to the pool and closes ScanInput.
        Closeables.closeAll(payloadBuffer, serializer);
    }
}
