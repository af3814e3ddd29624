/*
 * Binds Netty's shared pooled allocator as the ByteBufAllocator, so injected code draws buffers
 * from one pool.
 */
package com.torronix.ratpack.buffer;

import com.torronix.guice.BaseModule;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;

public final class ByteBufModule extends BaseModule {

    @Override
    protected void configure() {
        bind(ByteBufAllocator.class).toInstance(PooledByteBufAllocator.DEFAULT);
    }

}
