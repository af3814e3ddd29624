/*
 * Wraps the whole handler chain so that, when each request closes, every key transaction stored on
 * the request under KeyTransaction.TYPE_TOKEN is recorded. For each transaction it picks the
 * duration source and whether to record an outcome from the response status or only the duration.
 */
package com.torronix.ratpack.metrics.keytransaction.web;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.java.time.Durations;
import com.torronix.ratpack.metrics.keytransaction.KeyTransaction;
import com.torronix.ratpack.metrics.keytransaction.KeyTransactionRecorder;
import com.torronix.ratpack.metrics.keytransaction.TransactionOutcome;

import java.time.Clock;
import java.time.Duration;
import java.util.Set;

import ratpack.handling.Handler;
import ratpack.handling.HandlerDecorator;
import ratpack.handling.Handlers;
import ratpack.handling.RequestOutcome;
import ratpack.registry.Registry;

@Singleton
final class KeyTransactionDecorator implements HandlerDecorator {

    private final KeyTransactionRecorder recorder;
    private final Clock clock;

    @Inject
    KeyTransactionDecorator(KeyTransactionRecorder recorder, Clock clock) {
        this.recorder = recorder;
        this.clock = clock;
    }

    @Override
    public Handler decorate(Registry serverRegistry, Handler rest) {
        return Handlers.chain(
            context -> {
                // onClose runs once the response has been sent, so the status used to classify the
                // outcome is final by then.
                context.onClose(this::recordTransactions);
                context.next();
            },
            rest
        );
    }

    private void recordTransactions(RequestOutcome outcome) {
        // A request with no registered transactions yields an empty set, and nothing is recorded.
        var types = outcome.getRequest().maybeGet(KeyTransaction.TYPE_TOKEN).orElseGet(Set::of);

        types.forEach(type -> {
            var duration = transactionDuration(type, outcome);

            if (type.recordsOutcome()) {
                // The outcome comes from the response status, so a 404 response is recorded as
                // CLIENT_ERROR.
                recorder.recordWithOutcome(type, duration, TransactionOutcome.fromStatus(outcome.getResponse().getStatus()));
            } else {
                recorder.record(type, duration);
            }
        });
    }

    private Duration transactionDuration(KeyTransaction transactionType, RequestOutcome outcome) {
        // Server-timed transactions measure from the request timestamp to now on the injected
        // clock, and the others use the outcome's duration; both then pass through
        // Durations.normalize.
        return Durations.normalize(isServerTimed(transactionType) ? Duration.between(outcome.getRequest().getTimestamp(), clock.instant()) : outcome.getDuration());
    }

    private static boolean isServerTimed(KeyTransaction transactionType) {
        // Only transactions that implement ServerTimedTransaction and return true are server
        // timed; a plain KeyTransaction always uses the outcome duration.
        return transactionType instanceof ServerTimedTransaction && ((ServerTimedTransaction) transactionType).isServerTimed();
    }

}
