package com.torronix.ratpack.metrics.keytransaction;

import java.time.Duration;

/**
 * Record a key transaction, for which an appropriate recorder will be available in the execution context when
 * running through any of the methods in {@link KeyTransaction}.
 */
public interface KeyTransactionRecorder {

    /**
     * Records only the duration and marks no outcome meter.
     */
    void record(KeyTransaction keyTransactionType, Duration duration);

    void recordWithOutcome(KeyTransaction keyTransactionType, Duration duration, TransactionOutcome outcome);

}
