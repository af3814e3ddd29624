/*
 * Publishes a Cloud Storage object's content as a stream of ByteBufs by reading it through a
 * ReadChannel on blocking threads. Subscribing opens the channel before handing the subscriber a
 * Subscription. Each request(n) then runs a loop of blocking reads that emits one buffer per
 * non-empty read. All requests share the channel, which is closed at end of data, on failure and
 * on cancel.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Storage;
import com.torronix.enterprise.java.concurrent.Demand;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.java.util.Channels;
import com.torronix.ratpack.exec.ExecTracing;
import com.torronix.ratpack.exec.Operations;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.stream.TransformablePublisher;

/**
 * Streams {@link ByteBuf}s incrementally fetching Blob data of the provided
 * size.
 * <p>
 * Note: This operation will perform blocking IO!
 */
final class BlobChunkPublisher implements TransformablePublisher<ByteBuf> {

    private final Storage storage;
    private final String bucket;
    final String key;
    /**
     * Sets both the channel's fetch chunk size and the capacity of each read buffer, so one
     * emitted ByteBuf holds at most this many bytes.
     */
    final StorageSize bufferSize;

    BlobChunkPublisher(Storage client, String bucket, String key, StorageSize bufferSize) {
        this.storage = client;
        this.bucket = bucket;
        this.key = key;
        this.bufferSize = bufferSize;
    }

    private Promise<ReadChannel> openChannel() {
        return Blocking.get(() -> storage.reader(bucket, key))
                .map(channel -> Channels.configure(channel,
                        c -> c.setChunkSize(bufferSize.getBytesAsInt())));
    }

    @Override
    public void subscribe(Subscriber<? super ByteBuf> subscriber) {
        openChannel()
                .onError(subscriber::onError)
                .then(channel ->
                        subscriber.onSubscribe(new Subscription() {

                            private boolean cancelled;

                            @Override
                            public void request(long n) {
                                // Tracks how many buffers this request may still send; only
                                // non-empty reads count against it.
                                var remaining = Demand.of(n);

                                Operations.loopUntil(() -> cancelled,
                                        Promise.flatten(() -> {
                                            // A fresh buffer is needed on each pass because the
                                            // emitted ByteBuf wraps it without copying, so reusing
                                            // it would overwrite data already handed downstream.
                                            ByteBuffer buf = ByteBuffer.allocate(bufferSize.getBytesAsInt());
                                            // A negative count marks end of data: the channel is
                                            // closed, the subscriber is completed and false ends
                                            // the loop.
                                            return Blocking.get(() -> channel.read(buf))
                                                    .flatMapIf(c -> c < 0,
                                                            c -> Blocking.op(channel::close)
                                                                    .next(subscriber::onComplete)
                                                                    .onError(subscriber::onError)
                                                                    .map(() -> false),
                                                            c -> Promise.sync(() -> {
                                                                if (c > 0) {
                                                                    // Flipping limits the view to the bytes just read;
                                                                    // for example, 300 bytes read into an 8192-byte
                                                                    // buffer yield a 300-byte ByteBuf.
                                                                    subscriber.onNext(Unpooled.wrappedBuffer(buf.flip()));
                                                                    remaining.update(d -> d - 1);
                                                                }

                                                                // A zero-byte read emits nothing and leaves demand
                                                                // unchanged, so the loop reads again; with
                                                                // request(2) the loop stops after the second
                                                                // non-empty read.
                                                                return remaining.get() > 0;
                                                            }));
                                        }))
                                        .promise()
                                        .apply(StorageErrors.wrapErrors(key))
                                        .onError(e -> Blocking.op(channel::close)
                                                .onError(e2 -> {
                                                    // Any failure, after 404s are mapped to
                                                    // ObjectNotFoundException, first closes the channel;
                                                    // if closing also fails, that error is attached as
                                                    // suppressed to the original.
                                                    e.addSuppressed(e2);
                                                    subscriber.onError(e);
                                                })
                                                .then(() -> subscriber.onError(e)))
                                        .then(Action.noop());
                            }

                            @Override
                            public void cancel() {
                                // The flag stops later loop passes, while the close runs in a
                                // separate forked execution so cancel does not wait on blocking
                                // IO.
                                cancelled = true;
                                // (Try to) close streams on cancellation
                                ExecTracing.fork(BlobChunkPublisher.class, "cancel()")
                                        .start(Blocking.op(channel::close));
                            }
                        }));
    }
}
