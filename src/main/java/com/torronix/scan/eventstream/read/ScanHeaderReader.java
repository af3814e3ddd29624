package com.torronix.scan.eventstream.read;

import com.torronix.scan.eventstream.codec.binary.SerializationFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Reads the scan header: one byte, the format's version number, then the producer info as {@link
 * DataInputStream#readUTF() UTF} (empty when there is none). No byte past the header is read.
 */
public final class ScanHeaderReader {

    private ScanHeaderReader() {
    }

    /**
     * Without {@code readProducerInfo} the producer info is passed over and left empty.
     */
    public static ScanHeader read(InputStream stream, boolean readProducerInfo) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        int version = input.readUnsignedByte();
        SerializationFormat[] formats = SerializationFormat.values();
        if (version < 1 || version > formats.length) {
            throw new IOException("Unknown event stream format version " + version);
        }
        String producerInfo = input.readUTF();
        return new ScanHeader(formats[version - 1], Optional.of(producerInfo).filter(p -> readProducerInfo && !p.isEmpty()));
    }
}
