package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.OutputStream;
import java.util.function.Consumer;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.func.Function;
import ratpack.stream.Streams;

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

    /**
     * Runs the operation of each buffer in stream order, the next only when the one before has completed; fails with
     * the first that fails.
     */
    public static Operation forEach(Publisher<ByteBuf> publisher, Function<ByteBuf, Operation> operation) {
        return Streams.transformable(publisher)
            .flatMap(buf -> operation.apply(buf).promise().map(done -> 1))
            .reduce(0, Integer::sum)
            .operation();
    }

}
