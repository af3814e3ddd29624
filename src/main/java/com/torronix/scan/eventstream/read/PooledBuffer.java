package com.torronix.scan.eventstream.read;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * A payload buffer: the byte array and a {@link ByteBuffer} over it. Closing it hands it back to its pool.
 */
public final class PooledBuffer implements AutoCloseable {

    public final byte[] bytes;

    public final ByteBuffer buffer;

    private final Consumer<? super PooledBuffer> release;

    public PooledBuffer(int size, Consumer<? super PooledBuffer> release) {
        this.bytes = new byte[size];
        this.buffer = ByteBuffer.wrap(bytes);
        this.release = release;
    }

    @Override
    public void close() {
        release.accept(this);
    }
}
