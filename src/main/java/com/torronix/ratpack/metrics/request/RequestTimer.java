/*
 * Times each request that does not carry an UntimedMarker and records its duration in milliseconds
 * in the histogram all.request.response.time. It decorates the handler chain, so the timing hook
 * is attached before the rest of the chain runs.
 */
package com.torronix.ratpack.metrics.request;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.java.time.Durations;
import com.torronix.ratpack.metrics.core.MetricContributor;
import com.torronix.ratpack.metrics.core.MetricFactory;

import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.handling.HandlerDecorator;
import ratpack.handling.Handlers;
import ratpack.registry.Registry;

@Singleton
final class RequestTimer implements MetricContributor, HandlerDecorator {

    private final Histogram responseTime;

    @Inject
    RequestTimer(MetricRegistry metricRegistry) {
        this.responseTime = MetricFactory.histogram(metricRegistry, "all.request.response.time");
    }

    @Override
    public Handler decorate(Registry serverRegistry, Handler rest) {
        return Handlers.chain(this::timeRequest, rest);
    }

    private void timeRequest(Context ctx) {
        ctx.onClose(o -> {
            // The marker is checked at close time, so any handler in the chain can add it to the
            // request to skip timing.
            if (ctx.getRequest().maybeGet(UntimedMarker.class).isEmpty()) {
                // The normalized duration is truncated to whole milliseconds before it is
                // recorded.
                responseTime.update(Durations.normalize(o.getDuration()).toMillis());
            }
        });
        ctx.next();
    }

}
