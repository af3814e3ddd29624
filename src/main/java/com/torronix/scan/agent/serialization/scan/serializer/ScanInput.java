package com.torronix.scan.agent.serialization.scan.serializer;

import com.esotericsoftware.kryo.io.Input;

import java.io.InputStream;

/**
 * Reads the Kryo-encoded values of an event stream; failures are unchecked ({@code KryoException}).
 */
public final class ScanInput extends Input {

    public ScanInput(InputStream stream, int pageBufferSize) {
        super(stream, pageBufferSize);
    }

    public long bytesRead() {
        return total();
    }

    public boolean atEnd() {
        return eof();
    }

    public void skipBytes(int count) {
        skip(count);
    }
}
