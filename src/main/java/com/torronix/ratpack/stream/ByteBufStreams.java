package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.OutputStream;
import java.util.function.Consumer;

import org.reactivestreams.Publisher;

public final class ByteBufStreams {

    private ByteBufStreams() {
    }

    /**
     * Writes into the buffer through a stream and returns the buffer; if writing fails, the buffer is released.
     */
    public static ByteBuf write(ByteBuf buffer, Consumer<OutputStream> writer) {
        try {
            writer.accept(new ByteBufOutputStream(buffer));
            return buffer;
        } catch (RuntimeException | Error e) {
            buffer.release();
            throw e;
        }
    }

    /**
     * The stream, passed through unchanged, counting the readable bytes of the buffers that pass.
     */
    public static CountingPublisher countBytes(Publisher<? extends ByteBuf> publisher) {
        return new CountingPublisher(publisher);
    }

}
