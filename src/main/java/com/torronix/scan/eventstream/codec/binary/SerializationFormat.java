package com.torronix.scan.eventstream.codec.binary;

/**
 * The layouts of an event stream, in the order of their version numbers (1, 2).
 */
public enum SerializationFormat {
    V1,
    V2
}
