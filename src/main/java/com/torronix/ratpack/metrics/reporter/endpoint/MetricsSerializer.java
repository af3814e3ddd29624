/*
 * Turns any object, including metric maps or a MetricRegistry, into a JSON body held in a Netty
 * ByteBuf. The injected ObjectMapper gets the metrics Jackson module, set for rates per second,
 * durations in milliseconds and no sample values.
 */
package com.torronix.ratpack.metrics.reporter.endpoint;

import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.torronix.enterprise.java.util.ExceptionUtils2;
import com.torronix.ratpack.stream.ByteBufStreams;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.concurrent.TimeUnit;

final class MetricsSerializer {


    private final ObjectMapper mapper;
    private final ByteBufAllocator allocator;

    @Inject
    MetricsSerializer(ByteBufAllocator byteBufAllocator, ObjectMapper objectMapper) {
        this.allocator = byteBufAllocator;
        // registerModule changes the injected mapper in place and returns it, so any other holder
        // of that same instance also gains the metrics serializers.
        this.mapper = objectMapper
                .registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
    }

    ByteBuf serialize(Object object) {
        // Takes a new buffer from the allocator on each call and writes the JSON into it through a
        // stream.
        return ByteBufStreams.write(allocator.buffer(), stream -> ExceptionUtils2.uncheck(() -> mapper.writeValue(stream, object)));
    }

}
