package com.torronix.enterprise.objectstorage.s3;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.core.async.AsyncRequestBody;

/**
 * A request body of the readable bytes of a buffer. Each subscription (e.g. of a retry) gets the same bytes; the
 * buffer is not released here, its owner releases it once the request is done.
 */
final class ByteBufAsyncRequestBody implements AsyncRequestBody {

    private final ByteBuf buf;

    ByteBufAsyncRequestBody(ByteBuf buf) {
        this.buf = buf;
    }

    @Override
    public Optional<Long> contentLength() {
        return Optional.of((long) buf.readableBytes());
    }

    @Override
    public void subscribe(Subscriber<? super ByteBuffer> subscriber) {
        subscriber.onSubscribe(new Subscription() {
            private boolean done;

            @Override
            public void request(long n) {
                if (done) {
                    return;
                }
                done = true;
                if (n <= 0) {
                    subscriber.onError(new IllegalArgumentException("Non-positive request: " + n));
                    return;
                }
                if (buf.isReadable()) {
                    subscriber.onNext(buf.nioBuffer().asReadOnlyBuffer());
                }
                subscriber.onComplete();
            }

            @Override
            public void cancel() {
                done = true;
            }
        });
    }
}
