package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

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
                })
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

    /**
     * The bytes of the stream in buffers of {@code chunkSize} bytes (the last one may be smaller). At most
     * {@code bufferLimit} chunks are read ahead of the subscriber's demand. The stream's buffers are released once
     * copied, and what is held is released when the stream fails or is cancelled.
     */
    public static Publisher<ByteBuf> rechunk(Publisher<? extends ByteBuf> publisher, ByteBufAllocator allocator, int chunkSize, int bufferLimit) {
        return subscriber -> publisher.subscribe(new Rechunker(subscriber, allocator, chunkSize, Math.max(1, bufferLimit)));
    }

    private static final class Rechunker implements Subscriber<ByteBuf>, Subscription {

        private final Subscriber<? super ByteBuf> downstream;
        private final ByteBufAllocator allocator;
        private final int chunkSize;
        private final int bufferLimit;
        private final CompositeByteBuf pending;
        private final Deque<ByteBuf> ready = new ArrayDeque<>();
        private final AtomicInteger drains = new AtomicInteger();
        private Subscription upstream;
        private long demand;
        private boolean upstreamRequested;
        private boolean upstreamDone;
        private Throwable error;
        private boolean cancelled;
        private boolean done;

        Rechunker(Subscriber<? super ByteBuf> downstream, ByteBufAllocator allocator, int chunkSize, int bufferLimit) {
            this.downstream = downstream;
            this.allocator = allocator;
            this.chunkSize = chunkSize;
            this.bufferLimit = bufferLimit;
            this.pending = allocator.compositeBuffer(Integer.MAX_VALUE);
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            upstream = subscription;
            downstream.onSubscribe(this);
        }

        @Override
        public void onNext(ByteBuf buf) {
            synchronized (this) {
                upstreamRequested = false;
                if (done) {
                    buf.release();
                    return;
                }
                pending.addComponent(true, buf);
                while (pending.readableBytes() >= chunkSize) {
                    ready.add(take(chunkSize));
                }
            }
            drain();
        }

        @Override
        public void onError(Throwable throwable) {
            synchronized (this) {
                upstreamDone = true;
                error = throwable;
            }
            drain();
        }

        @Override
        public void onComplete() {
            synchronized (this) {
                upstreamDone = true;
                if (!done && pending.isReadable()) {
                    ready.add(take(pending.readableBytes()));
                }
            }
            drain();
        }

        @Override
        public void request(long n) {
            synchronized (this) {
                demand = demand + n < 0 ? Long.MAX_VALUE : demand + n;
            }
            drain();
        }

        @Override
        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
            upstream.cancel();
            drain();
        }

        private ByteBuf take(int length) {
            ByteBuf chunk = allocator.buffer(length);
            pending.readBytes(chunk, length);
            pending.discardReadComponents();
            return chunk;
        }

        private void drain() {
            if (drains.getAndIncrement() != 0) {
                return;
            }
            do {
                while (true) {
                    ByteBuf next = null;
                    boolean requestMore = false;
                    boolean finish = false;
                    boolean signal;
                    Throwable failure;
                    synchronized (this) {
                        signal = !cancelled;
                        failure = error;
                        if (done) {
                            break;
                        } else if (cancelled || error != null) {
                            finish = true;
                        } else if (demand > 0 && !ready.isEmpty()) {
                            next = ready.poll();
                            demand--;
                        } else if (ready.isEmpty() && upstreamDone) {
                            finish = true;
                        } else if (!upstreamDone && !upstreamRequested && ready.size() < bufferLimit) {
                            upstreamRequested = true;
                            requestMore = true;
                        } else {
                            break;
                        }
                        if (finish) {
                            done = true;
                            ready.forEach(ByteBuf::release);
                            ready.clear();
                            pending.release();
                        }
                    }
                    if (next != null) {
                        downstream.onNext(next);
                    } else if (requestMore) {
                        upstream.request(1);
                    } else if (signal) {
                        if (failure != null) {
                            downstream.onError(failure);
                        } else {
                            downstream.onComplete();
                        }
                    }
                }
            } while (drains.decrementAndGet() != 0);
        }
    }

}
