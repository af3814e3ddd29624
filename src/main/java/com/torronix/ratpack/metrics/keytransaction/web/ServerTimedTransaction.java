package com.torronix.ratpack.metrics.keytransaction.web;

import com.torronix.ratpack.metrics.keytransaction.KeyTransaction;

/**
 * A key transaction whose duration may be measured from the request timestamp until the request is closed,
 * rather than taken from the request outcome.
 */
public interface ServerTimedTransaction extends KeyTransaction {

    /**
     * Returns whether the duration of this key transaction is measured from the request timestamp
     * until the request is closed.
     */
    default boolean isServerTimed() {
        // Off by default, so implementing this interface alone does not change how duration is
        // measured.
        return false;
    }

}
