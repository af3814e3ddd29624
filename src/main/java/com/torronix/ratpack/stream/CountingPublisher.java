/*
 * Wraps a buffer stream in a mapping stage that adds each buffer's readable bytes to an atomic
 * total and forwards the buffer unchanged; ByteBufStreams.countBytes creates it.
 */
package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.atomic.AtomicLong;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import ratpack.stream.Streams;

/**
 * A stream of buffers that counts the readable bytes of each buffer it passes on.
 */
public final class CountingPublisher implements Publisher<ByteBuf> {

    /**
     * One total for the instance: subscribing twice adds the bytes of both runs together.
     */
    private final AtomicLong byteCount = new AtomicLong();
    private final Publisher<ByteBuf> counted;

    CountingPublisher(Publisher<? extends ByteBuf> source) {
        this.counted = Streams.map(source, buf -> {
            // Counted as the buffer passes, before the subscriber reads from it.
            byteCount.addAndGet(buf.readableBytes());
            return buf;
        });
    }

    @Override
    public void subscribe(Subscriber<? super ByteBuf> subscriber) {
        counted.subscribe(subscriber);
    }

    /**
     * Can be read while the stream runs; it gives the bytes passed so far.
     */
    public long getByteCount() {
        return byteCount.get();
    }
}
