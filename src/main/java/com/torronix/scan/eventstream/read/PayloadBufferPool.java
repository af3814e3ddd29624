package com.torronix.scan.eventstream.read;

/**
 * A pool of reusable payload buffers.
 */
public final class PayloadBufferPool implements com.torronix.ratpack.l.b {

    private final com.torronix.ratpack.l.b<PooledBuffer> delegate;

    /**
     * Each new buffer is built with bufferSize. The readers reject any payload longer than a
     * buffer's byte array.
     */
    public static PayloadBufferPool create(int bufferSize) {
        return new PayloadBufferPool(
            com.torronix.ratpack.l.b.a(() -> new PooledBuffer(bufferSize, com.torronix.ratpack.l.b.b_2.a()::release))
        );
    }

    public PayloadBufferPool(com.torronix.ratpack.l.b<PooledBuffer> delegate) {
        this.delegate = delegate;
    }

    /**
     * Acquire a payload buffer. The buffer must be closed when no longer needed.
     */
    public PooledBuffer acquire() {
        return delegate.a();
    }

    @Override
    public void b() {
        delegate.b();
    }

    @Override
    public Object a() {
        return acquire();
    }
}
