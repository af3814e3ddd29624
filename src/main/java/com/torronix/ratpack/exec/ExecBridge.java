package com.torronix.ratpack.exec;

import org.reactivestreams.Publisher;

import ratpack.exec.Downstream;
import ratpack.exec.Promise;
import ratpack.func.BiAction;
import ratpack.stream.Streams;

/**
 * Hands a stream of the current execution to code outside Ratpack (e.g. a Reactor client).
 */
public final class ExecBridge {

    private ExecBridge() {
    }

    /**
     * A promise completed through the downstream given to the action, with the publisher bound to the current
     * execution: the action's subscriber may request from any thread, the publisher's work runs on the execution.
     */
    public static <T, R> Promise<R> fromPublisher(Publisher<T> publisher, BiAction<? super Publisher<T>, ? super Downstream<? super R>> action) {
        return Promise.async(downstream -> action.execute(Streams.bindExec(publisher), downstream));
    }

}
