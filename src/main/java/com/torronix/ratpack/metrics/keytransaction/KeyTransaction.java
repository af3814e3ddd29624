/*
 * Defines key transactions that code adds to the current execution and times through promise
 * transformers, whose results go to a KeyTransactionRecorder found in that execution. register()
 * keeps a set of transactions under TYPE_TOKEN in the execution. The timing helpers each build an
 * outcome classifier and end in timeWithOutcome, which looks up the recorder only when the promise
 * completes. bindTypes puts every constant of an implementing enum into the Guice set of key
 * transactions that the registry is built from.
 */
package com.torronix.ratpack.metrics.keytransaction;

import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecResult;
import ratpack.exec.Execution;
import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.func.Predicate;
import ratpack.handling.Handler;

/**
 * A key transaction to record metrics for. To use these, define a Guice-friendly enum that implements this interface, ex:
 *
 * <pre>
 * public enum KeyTransactionType implements KeyTransaction {
 *     SAVE_USER;
 *
 *     &#64;Override
 *     public String metricBaseName() {
 *         return "loc.user.save";
 *     }
 *
 *     // Define any other overrides as necessary
 * }
 * </pre>
 *
 * You will also need to bind the key transaction definitions to the module that requires them:
 *
 * <pre>
 * KeyTransaction.bindTypes(binder(), KeyTransactionType.class);
 * </pre>
 */
public interface KeyTransaction {

    /**
     * Key under which the set of registered transactions is stored in the execution; a TypeToken
     * is used because a Class literal cannot carry the Set's element type.
     */
    TypeToken<Set<KeyTransaction>> TYPE_TOKEN = new TypeToken<>() {
    };

    Logger LOG = LoggerFactory.getLogger(KeyTransaction.class);

    String metricBaseName();

    /**
     * When false, no per-outcome meters are created for this transaction, so only its durations
     * are kept even if an outcome is recorded.
     */
    default boolean recordsOutcome() {
        return false;
    }

    default void register() {
        var execution = Execution.current();
        var types = execution.maybeGet(TYPE_TOKEN).orElseGet(Set::of);
        // Union with a set that already holds this transaction changes nothing, so calling
        // register twice still leaves it in the set once.
        var newTypes = Sets.union(types, Set.of(this));
        execution.add(TYPE_TOKEN, newTypes);
    }

    default Handler handler() {
        return context -> {
            register();
            context.next();
        };
    }

    default <T> Function<Promise<T>, Promise<T>> timeWithOutcome(Function<ExecResult<T>, TransactionOutcome> outcome) {
        // timeResult hands over the result and the time from subscription to completion, and the
        // promise still emits the original value or error.
        return promise -> promise.timeResult((result, duration) -> {
            // The recorder must be present in the execution when the promise completes, normally
            // added by KeyTransactionInitializer; if it is absent, the outcome is only logged.
            var recorder = Execution.current().maybeGet(KeyTransactionRecorder.class);
            var transactionOutcome = outcome.apply(result);

            if (recorder.isEmpty()) {
                LOG.warn(
                    "Could not record key transaction {} with outcome {}, no KeyTransactionRecorder available in the execution context",
                    this,
                    transactionOutcome
                );
            } else {
                recorder.get().recordWithOutcome(this, duration, transactionOutcome);
            }
        });
    }

    default <T> Function<Promise<T>, Promise<T>> timeWithSuccess(Predicate<T> isSuccess) {
        return timeWithOutcome(result -> {
            if (result.isSuccess()) {
                // A value that passes isSuccess counts as SUCCESS and one that fails counts as
                // CLIENT_ERROR; any failed promise counts as ERROR.
                return isSuccess.apply(result.getValue()) ? TransactionOutcome.SUCCESS : TransactionOutcome.CLIENT_ERROR;
            } else {
                return TransactionOutcome.ERROR;
            }
        });
    }

    default <T> Function<Promise<T>, Promise<T>> timeWithClientErrors(Predicate<Throwable> isClientError) {
        return timeWithOutcome(result -> {
            if (result.isSuccess()) {
                return TransactionOutcome.SUCCESS;
            } else {
                // Every successful value is SUCCESS here, and only errors are classified, so an
                // error matched by isClientError becomes CLIENT_ERROR rather than ERROR.
                return isClientError.apply(result.getThrowable()) ? TransactionOutcome.CLIENT_ERROR : TransactionOutcome.ERROR;
            }
        });
    }

    default <T> Function<Promise<T>, Promise<T>> timeWithClientErrorType(Class<? extends Throwable> clientErrorType) {
        // isInstance also matches subclasses of clientErrorType.
        return timeWithClientErrors(clientErrorType::isInstance);
    }

    default <T> Function<Promise<T>, Promise<T>> timeWithoutClientErrors() {
        // No error is a client error, so every failure is recorded as ERROR.
        return timeWithClientErrors(Predicate.alwaysFalse());
    }

    default String timeMetricName() {
        return metricBaseName() + ".time";
    }

    default String outcomeMetricName(TransactionOutcome result) {
        // With the base name loc.user.save, the time metric is loc.user.save.time and a client
        // error outcome is loc.user.save.outcome.client_error.
        return metricBaseName() + ".outcome." + result.metricName;
    }

    static <T extends Enum<?> & KeyTransaction> void bindTypes(Binder binder, Class<T> clazz) {
        var multibinder = Multibinder.newSetBinder(binder, KeyTransaction.class);
        // Each constant becomes its own element of the Guice set; the registry only keeps metrics
        // for transactions in that set.
        for (T constant : clazz.getEnumConstants()) {
            multibinder.addBinding().toInstance(constant);
        }
    }

}
