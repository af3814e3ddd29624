/*
 * Collects an S3 response body, streamed by the AWS SDK, into a single Netty ByteBuf and hands it
 * out through the future that prepare() returns. onResponse records the content length, and
 * onStream subscribes a BufferingSubscriber that fills a heap buffer sized from that length or
 * from the guess, moving to a composite buffer when a chunk does not fit. prepare() must run
 * before onStream or exceptionOccurred, because both require resultFuture to be set. The caller
 * who receives the completed ByteBuf owns it and must release it.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.torronix.enterprise.common.id.Ids;

import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.SdkPublisher;

public final class BufferingResponseTransformer<R extends SdkResponse> implements AsyncResponseTransformer<R, ByteBuf> {

    private final ByteBufAllocator allocator;
    private final String leaseTraceId;
    private final Function<R, Long> contentLengthExtractor;
    private final Optional<Integer> contentLengthGuess;
    /**
     * Empty until onResponse runs; newSubscriber reads it, so an onStream that comes before
     * onResponse falls back to the guess.
     */
    private Optional<Long> reportedContentLength = Optional.empty();

    @Nullable
    private volatile CompletableFuture<ByteBuf> resultFuture;

    public BufferingResponseTransformer(ByteBufAllocator alloc, String leaseTraceId, Function<R, Long> contentLengthExtractor, Optional<Integer> contentLengthGuess) {
        this.allocator = alloc;
        this.leaseTraceId = leaseTraceId;
        this.contentLengthExtractor = contentLengthExtractor;
        this.contentLengthGuess = contentLengthGuess;
    }

    @Override
    public CompletableFuture<ByteBuf> prepare() {
        log(null, "prepare()");
        resultFuture = new CompletableFuture<>();
        return resultFuture;
    }

    @Override
    public void onResponse(R response) {
        reportedContentLength = Optional.ofNullable(contentLengthExtractor.apply(response));
        log(null, "onResponse(..), reportedContentLength: " + reportedContentLength.orElse(null) + ", contentLengthGuess: " + contentLengthGuess);
    }

    @Override
    public void onStream(SdkPublisher<ByteBuffer> publisher) {
        log(null, "onStream(" + publisher + ")");
        publisher.subscribe(newSubscriber());
    }

    private BufferingSubscriber newSubscriber() {
        // The reported length is used first, then the guess, and the buffer is preallocated only
        // if one of them is present. For example, a reported 1024 gives heapBuffer(1024); no
        // report and a guess of 512 gives heapBuffer(512); with neither, every chunk goes into the
        // composite buffer.
        return new BufferingSubscriber(
            reportedContentLength.map(Long::intValue).or(() -> contentLengthGuess).map(allocator::heapBuffer),
            Objects.requireNonNull(resultFuture)
        );
    }

    @Override
    public void exceptionOccurred(Throwable error) {
        log(null, "exceptionOccurred(" + error + ")");
        Objects.requireNonNull(resultFuture).completeExceptionally(error);
    }

    private final class BufferingSubscriber implements Subscriber<ByteBuffer> {

        @Nullable
        private Subscription subscription;
        /**
         * A fresh id for each subscriber, used only to tell subscribers apart in trace logs.
         */
        private final String leaseId = Ids.newId();
        @Nullable
        private ByteBuf preallocated;
        @Nullable
        private CompositeByteBuf composite;
        private final CompletableFuture<ByteBuf> future;

        BufferingSubscriber(Optional<ByteBuf> maybePreallocated, CompletableFuture<ByteBuf> future) {
            this.preallocated = maybePreallocated.orElse(null);
            this.future = future;
        }

        @Override
        public void onSubscribe(Subscription s) {
            log(this, "subscriber.onSubscribe(" + s + ")");
            // Only the first subscription is kept; any later one is cancelled at once.
            if (subscription != null) {
                s.cancel();
            } else {
                subscription = s;
                // Unbounded demand, so the publisher pushes the whole body without backpressure.
                subscription.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(ByteBuffer byteBuffer) {
            log(this, "subscriber.onNext(..)");

            // maxWritableBytes is bounded by the buffer's maximum capacity, not its initial size,
            // so the preallocated buffer can grow past its first size before this check fails.
            if (preallocated != null && preallocated.maxWritableBytes() >= byteBuffer.remaining()) {
                // Write into the preallocated buffer as long as the data fits.
                preallocated.writeBytes(byteBuffer);
            } else {
                if (composite == null) {
                    // Created lazily, at most once, the first time a chunk takes the composite
                    // path.
                    composite = allocator.compositeHeapBuffer();

                    if (preallocated != null) {
                        // The preallocated buffer was too small; continue in a composite buffer.
                        log(this, "Content length underestimated, adding preallocated to composite buffer");
                        // Passing true advances the composite's writer index so the added bytes
                        // are readable. Clearing preallocated moves ownership to the composite, so
                        // the buffer cannot be written again or released twice.
                        composite.addComponent(true, preallocated);
                        preallocated = null;
                    }
                }

                // Each spilled chunk is copied into its own buffer, sized exactly to the bytes
                // remaining.
                ByteBuf buf = allocator.heapBuffer(byteBuffer.remaining());
                buf.writeBytes(byteBuffer);
                composite.addComponent(true, buf);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            log(this, "subscriber.onError(" + throwable + ")");

            // Releases whatever was buffered, then fails the future.
            if (composite != null) {
                composite.release();
            }

            if (preallocated != null) {
                preallocated.release();
            }
            // Completed only after the buffers are released, so the caller never receives a buffer
            // it would have to free.
            future.completeExceptionally(throwable);
        }

        @Override
        public void onComplete() {
            log(this, "subscriber.onComplete()");

            // The composite takes precedence because, once it exists, it already holds the
            // preallocated buffer as its first component.
            if (composite != null) {
                future.complete(composite);
            } else if(preallocated != null) {
                future.complete(preallocated);
            } else {
                // No buffer was filled; complete with an empty one.
                future.complete(allocator.heapBuffer(0,0));
            }
        }
    }

    /**
     * Builds the context map only when the level is enabled. It always carries the transformer's
     * trace id, plus the subscriber's id when one is given.
     */
    private void logTrace(BooleanSupplier enabled, Consumer<String> logger, @Nullable BufferingSubscriber subscriber, String desc) {
        if (enabled.getAsBoolean()) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.put("lease", leaseTraceId);
            if (subscriber != null) {
                builder.put("subscriber", subscriber.leaseId);
            }
            logger.accept("Response transformer " + builder.build() + " " + desc);
        }
    }

    private void log(@Nullable BufferingSubscriber subscriber, String desc) {
        // Passes no subscriber for the transformer-level events.
        logTrace(S3Logging.LOG::isTraceEnabled, S3Logging.LOG::trace, subscriber, desc);
    }
}
