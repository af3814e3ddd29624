package com.torronix.scan.eventstream.read;

import com.torronix.scan.eventstream.codec.binary.SerializationFormat;

import java.util.Optional;

/**
 * The uncompressed header in front of a V2 event stream.
 */
public final class ScanHeader {

    public final SerializationFormat format;

    /**
     * The program that wrote the scan, e.g. "example-producer 1.0".
     */
    public final Optional<String> producerInfo;

    public ScanHeader(SerializationFormat format, Optional<String> producerInfo) {
        this.format = format;
        this.producerInfo = producerInfo;
    }
}
