/*
 * Builds event streams in memory in the V1 and V2 binary formats and reads them back through
 * EventStreamReader. v1 and v2 each return a writer for one event into a Kryo Output. stream
 * writes the optional uncompressed header, optionally gzips the events, and returns the bytes.
 * readAll drains a reader through its sink into Read records and then closes it. Tests compare
 * against records built by read, and cover filters, the payload size limit, per-field error
 * messages and header checks.
 */
package com.torronix.scan.eventstream.read;

import com.esotericsoftware.kryo.io.Output;
import com.torronix.scan.agent.serialization.scan.event.EventType;
import com.torronix.scan.agent.serialization.scan.event.MavenEventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;
import com.torronix.scan.eventstream.codec.binary.SerializationFormat;
import com.torronix.scan.eventstream.read.EventStreamReader.EventFilter;
import com.torronix.scan.eventstream.read.EventStreamReader.EventReadException;
import com.torronix.scan.eventstream.read.EventStreamReader.EventSizeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import static com.torronix.scan.eventstream.read.BuildEventMetadata.NO_ACTUAL_TIMESTAMP;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class EventStreamReaderTest {

    /**
     * Records compare by value, so containsExactly checks metadata, decoded payload and type
     * together.
     */
    record Read(BuildEventMetadata metadata, String data, VersionedEventType type) {
    }

    /** A V1 event as V1EventReader reads it: Kryo varints, shorts, a flag byte before the actual timestamp. */
    static Consumer<Output> v1(String type, int major, int minor, long timestamp, Long actual, int ordinal, String data) {
        return out -> {
            // The type name is written as a positive-optimised varint length followed by ASCII
            // bytes, which V1 resolves by name and major.minor version.
            out.writeInt(type.length(), true);
            out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
            out.writeShort(major);
            out.writeShort(minor);
            out.writeLong(timestamp, true);
            out.writeBoolean(actual != null);
            if (actual != null) {
                out.writeLong(actual, true);
            }
            out.writeInt(ordinal, true);
            out.writeInt(data.length(), true);
            out.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
        };
    }

    /** A V2 event: flags, then the deltas of the fields flagged (zigzag), then the data. */
    static Consumer<Output> v2(Integer typeDelta, Long timestampDelta, Long actualOffset, Integer ordinalDelta, String data) {
        return out -> {
            // Flag bits are 1 for type, 2 for timestamp, 4 for actual timestamp and 8 for ordinal;
            // all four present gives 15 and none gives 0.
            out.writeVarInt((typeDelta != null ? 1 : 0) | (timestampDelta != null ? 2 : 0) | (actualOffset != null ? 4 : 0) | (ordinalDelta != null ? 8 : 0), true);
            if (typeDelta != null) {
                // false selects zigzag encoding, so negative deltas such as a smaller next type id
                // stay short.
                out.writeVarInt(typeDelta, false);
            }
            if (timestampDelta != null) {
                out.writeVarLong(timestampDelta, false);
            }
            if (actualOffset != null) {
                out.writeVarLong(actualOffset, false);
            }
            if (ordinalDelta != null) {
                out.writeVarInt(ordinalDelta, false);
            }
            out.writeVarInt(data.length(), true);
            out.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
        };
    }

    @SafeVarargs
    static byte[] stream(int headerVersion, String producer, boolean gzip, Consumer<Output>... events) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Version 0 writes no header, which is how the V1 streams here are built; otherwise a
        // version byte is followed by writeUTF's two-byte length and the producer string.
        if (headerVersion > 0) {
            DataOutputStream header = new DataOutputStream(bytes);
            header.writeByte(headerVersion);
            header.writeUTF(producer);
        }
        // The header goes to the raw bytes before gzip wraps them. Closing the Output flushes it
        // and finishes the gzip trailer, which must happen before toByteArray.
        try (Output out = new Output(gzip ? new GZIPOutputStream(bytes) : bytes)) {
            for (Consumer<Output> event : events) {
                event.accept(out);
            }
        }
        return bytes.toByteArray();
    }

    static List<Read> readAll(EventStreamReader reader) throws IOException {
        List<Read> read = new ArrayList<>();
        try (reader) {
            EventStreamReader.EventSink sink = (metadata, data, type) ->
                read.add(new Read(metadata, StandardCharsets.US_ASCII.decode(data).toString(), type));
            // readEvent returns false at the end of the stream.
            while (reader.readEvent(sink)) {
                // next event
            }
        }
        return read;
    }

    static Read read(long timestamp, long actual, int ordinal, VersionedEventType type, String data) {
        // headerSize is not part of equals
        return new Read(new BuildEventMetadata(timestamp, actual, ordinal, type, data.length(), 0), data, type);
    }

    @Test
    void readsAV1StreamInOrder() throws IOException {
        // Each buffer holds 16 bytes, which caps the payload size.
        PayloadBufferPool pool = PayloadBufferPool.create(16);
        byte[] stream = stream(0, null, true,
            v1("TASK_STARTED", 1, 6, 1000, null, 0, "task"),
            v1("MVN_BUILD_AGENT", 1, 0, 1001, 1003L, 1, ""));

        List<Read> read = readAll(EventStreamReader.create(SerializationFormat.V1, new ByteArrayInputStream(stream), pool));

        // The first event has no actual timestamp, so its metadata holds NO_ACTUAL_TIMESTAMP. The
        // type names resolve across the Gradle and Maven enums.
        assertThat(read).containsExactly(
            read(1000, NO_ACTUAL_TIMESTAMP, 0, EventType.TASK_STARTED_1_6, "task"),
            read(1001, 1003, 1, MavenEventType.MVN_BUILD_AGENT_1_0, ""));
        assertThat(read.get(0)).hasSameHashCodeAs(read(1000, NO_ACTUAL_TIMESTAMP, 0, EventType.TASK_STARTED_1_6, "task"));
        // These sizes match the bytes written before the payload length. For the first event that
        // is 1 + 12 name + 4 shorts + 2 timestamp + 1 flag + 1 ordinal = 21.
        assertThat(read).extracting(r -> r.metadata().headerSize).containsExactly(21, 26);
        // Versions of one type share a single eventType instance, so 1_6 reports the same object
        // as 1_0.
        assertThat(read.get(0).metadata().eventType).isSameAs(EventType.TASK_STARTED_1_0.eventType());
        // The reader's buffer went back to the pool when it closed.
        try (PooledBuffer buffer = pool.acquire()) {
            // The second payload was empty and overwrote nothing, so the returned buffer still
            // starts with the first event's "task".
            assertThat(buffer.bytes).startsWith("task".getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Test
    void readsAV2StreamOfDeltasCompressedOrNot() throws IOException {
        short taskStarted = EventType.TASK_STARTED_1_6.id();
        short buildAgent = EventType.BUILD_AGENT_1_0.id();
        for (boolean gzip : new boolean[]{true, false}) {
            // Traced: a sets type taskStarted, timestamp 1000, actual 1000+5=1005 and ordinal 0. b
            // carries type and timestamp over, has no actual timestamp, and its ordinal rises by
            // one to 1. c adds the type delta to reach buildAgent, with timestamp 1007 and ordinal
            // 1+3=4.
            byte[] stream = stream(2, "example-producer 1.0", gzip,
                v2((int) taskStarted, 1000L, 5L, 0, "a"),
                v2(null, null, null, null, "b"),
                v2(buildAgent - taskStarted, 7L, null, 3, "c"));

            // The V2 create takes the gzip flag because the header is always plain and only the
            // events may be compressed.
            assertThat(readAll(EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(stream), PayloadBufferPool.create(8), gzip)))
                .containsExactly(
                    read(1000, 1005, 0, EventType.TASK_STARTED_1_6, "a"),
                    read(1000, NO_ACTUAL_TIMESTAMP, 1, EventType.TASK_STARTED_1_6, "b"),
                    read(1007, NO_ACTUAL_TIMESTAMP, 4, EventType.BUILD_AGENT_1_0, "c"));
        }
    }

    @Test
    void aFilterSkipsPayloadsWhileLaterDeltasStillBuildOnSkippedEvents() throws IOException {
        short skipped = EventType.TASK_STARTED_1_6.id();
        byte[] stream = stream(2, "example-producer 1.0", true,
            v2((int) skipped, 50L, null, 0, "skipped"),
            v2(EventType.BUILD_AGENT_1_0.id() - skipped, 10L, null, null, "kept"));
        // The filter keeps only the BUILD_AGENT event type, whatever its version.
        EventFilter filter = EventFilter.forTypes(Set.of(EventType.BUILD_AGENT_1_0.eventType()));

        assertThat(readAll(EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(stream), PayloadBufferPool.create(8), EventFilter.ACCEPT_NONE)))
            .isEmpty();
        // V1 fields are absolute, so filtering only drops the first payload.
        byte[] v1 = stream(0, null, true, v1("TASK_STARTED", 1, 0, 5, null, 0, "skipped"), v1("BUILD_AGENT", 1, 0, 6, null, 1, "kept"));
        assertThat(readAll(EventStreamReader.create(SerializationFormat.V1, new ByteArrayInputStream(v1), PayloadBufferPool.create(8), filter)))
            .extracting(Read::data).containsExactly("kept");
        // The skipped event's deltas still count: the type is skipped id + delta, the timestamp is
        // 50+10=60, and the ordinal rises from 0 to 1.
        assertThat(readAll(EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(stream), PayloadBufferPool.create(8), filter)))
            .containsExactly(read(60, NO_ACTUAL_TIMESTAMP, 1, EventType.BUILD_AGENT_1_0, "kept"));
    }

    @Test
    void aPayloadLargerThanTheBufferThrowsEvenWhenFiltered() throws IOException {
        // The 9-byte payload exceeds the 8-byte buffers, and the size is checked before the filter
        // can drop the event.
        byte[] stream = stream(0, null, true, v1("TASK_STARTED", 1, 6, 1, null, 0, "123456789"));

        assertThatThrownBy(() -> readAll(EventStreamReader.create(SerializationFormat.V1, new ByteArrayInputStream(stream), PayloadBufferPool.create(8), EventFilter.ACCEPT_NONE)))
            .isInstanceOfSatisfying(EventSizeException.class, e -> {
                assertThat(e.eventType).isEqualTo(EventType.TASK_STARTED_1_6);
                assertThat(e.eventSize).isEqualTo(9);
                assertThat(e.eventSizeLimit).isEqualTo(8);
            })
            .hasMessage("Data payload size 9 of event 0 exceeds max allowed size of 8 (type: TASK_STARTED_1_6)");
    }

    @Test
    void aBadFieldNamesTheEventAndTheFieldIndex() throws IOException {
        // The bracketed number counts fields from 1 in write order: in V1, type is [1] and
        // minorVersion is [3]; in V2, versionedEventType is [1] and data is [5].
        assertReadFails(SerializationFormat.V1, stream(0, null, true, v1("BUILD_AGENT", 1, 0, 5, null, 0, ""), v1("BUILD_AGENT", 1, -1, 6, null, 1, "")),
            "Event 1 is invalid - [3] minorVersion: -1 is not positive");
        assertReadFails(SerializationFormat.V1, stream(0, null, true, v1("NO_SUCH_EVENT", 1, 0, 5, null, 0, "")),
            "Event 0 is invalid - [1] type: Unknown event type 'NO_SUCH_EVENT'");
        // An unknown version of a known type gives a message without the "Event 0 is invalid"
        // prefix.
        assertReadFails(SerializationFormat.V1, stream(0, null, true, v1("TASK_STARTED", 9, 9, 5, null, 0, "")),
            "Unknown version 9.9 of event type TASK_STARTED");
        assertReadFails(SerializationFormat.V2, stream(2, "p", true, v2(30000, 1L, null, 0, "")),
            "Event 0 is invalid - [1] versionedEventType: Unknown event type id 30000");
        // Stepping the position back one byte leaves only "x" of the two declared data bytes in
        // the stream.
        assertReadFails(SerializationFormat.V2, stream(2, "p", true, v2(1, 1L, null, 0, "xy").andThen(out -> out.setPosition(out.position() - 1))),
            "Event 0 is invalid - [5] data: read 1 bytes, expecting 2");
    }

    @Test
    void theV2HeaderMustDeclareV2AndItsProducer() throws IOException {
        // Header problems surface from create as IllegalArgumentException, not from readEvent.
        assertThatThrownBy(() -> EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(stream(1, "p", true)), PayloadBufferPool.create(8)))
            .isInstanceOf(IllegalArgumentException.class).hasMessage("Expected V2 but was V1");
        assertThatThrownBy(() -> EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(stream(2, "", true)), PayloadBufferPool.create(8)))
            .isInstanceOf(IllegalArgumentException.class).hasMessage("No scan producer info in scan header");
        // The bytes give version 2 but only one byte of the producer's two-byte length, so the
        // header read hits EOF, which arrives wrapped in EventReadException.
        assertThatThrownBy(() -> EventStreamReader.create(SerializationFormat.V2, new ByteArrayInputStream(new byte[]{2, 0}), PayloadBufferPool.create(8)))
            .isInstanceOf(EventReadException.class).hasCauseInstanceOf(java.io.EOFException.class);
    }

    static void assertReadFails(SerializationFormat format, byte[] stream, String message) {
        // The EventReadException wraps the detailed error, so the message is checked on its cause.
        assertThatThrownBy(() -> readAll(EventStreamReader.create(format, new ByteArrayInputStream(stream), PayloadBufferPool.create(8))))
            .isInstanceOf(EventReadException.class)
            .cause().hasMessage(message);
    }
}
