package com.torronix.ratpack.exec.harness;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.test.exec.ExecHarness;
import ratpack.util.Exceptions;

/**
 * Runs promise-returning code from outside a Ratpack execution and blocks for its value.
 */
public final class ExecHarnessSupport {

    private ExecHarnessSupport() {
    }

    /**
     * Gets a {@code type} from an injector of {@code module}, applies {@code function} to it in a new execution and
     * returns the promised value (or throws its error). The service is closed when the promise completes if it is
     * closeable.
     */
    public static <S, T> T yieldWith(Module module, Class<S> type, Function<S, Promise<T>> function) {
        Injector injector = Guice.createInjector(module);
        try (ExecHarness harness = ExecHarness.harness()) {
            // Created in the execution: services such as the HTTP client bind to its controller.
            return harness.yield(execution -> {
                S service = injector.getInstance(type);
                Promise<T> promise = function.apply(service);
                return service instanceof AutoCloseable closeable ? promise.close(closeable) : promise;
            }).getValueOrThrow();
        } catch (Exception e) {
            throw Exceptions.uncheck(e);
        }
    }
}
