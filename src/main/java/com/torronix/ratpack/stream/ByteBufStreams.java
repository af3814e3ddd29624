package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.stream.Streams;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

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
     * The bytes of the stream in buffers of {@code chunkSize} bytes, as {@link #chunked}, with at most
     * {@code bufferLimit} chunks requested ahead of the subscriber's demand.
     */
    public static Publisher<ByteBuf> rechunk(Publisher<? extends ByteBuf> publisher, ByteBufAllocator allocator, int chunkSize, int bufferLimit) {
        return Flux.from(chunked(Flux.<ByteBuf>from(publisher), chunkSize, allocator)).limitRate(Math.max(1, bufferLimit));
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

    /**
     * The stream's bytes in buffers of {@code chunkSize} bytes from the allocator (the last one may be shorter); the
     * stream's buffers are released as they are read.
     */
    public static Publisher<ByteBuf> chunked(Publisher<ByteBuf> publisher, int chunkSize, ByteBufAllocator allocator) {
        return Flux.defer(() -> {
            CompositeByteBuf pending = allocator.compositeBuffer(Integer.MAX_VALUE);
            return Flux.from(publisher)
                .concatMapIterable(buf -> {
                    pending.addComponent(true, buf);
                    List<ByteBuf> chunks = new ArrayList<>();
                    while (pending.readableBytes() >= chunkSize) {
                        chunks.add(pending.readBytes(chunkSize));
                    }
                    pending.discardReadComponents();
                    return chunks;
                }, 1)
                .concatWith(Mono.fromSupplier(() -> pending.isReadable() ? pending.readBytes(pending.readableBytes()) : null))
                .doFinally(signal -> pending.release());
        });
    }

    /**
     * The function's result for the buffer, which is released afterwards.
     */
    public static <T> T convert(ByteBuf buffer, Function<ByteBuf, T> function) {
        try {
            return function.apply(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * A copy of the buffer's readable bytes.
     */
    public static ByteBuffer toByteBuffer(ByteBuf buffer) {
        return ByteBuffer.wrap(ByteBufUtil.getBytes(buffer));
    }

}
