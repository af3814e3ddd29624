/*
 * Classifies a transaction's result as success, client error or error, each with the name used in
 * its outcome metric.
 */
package com.torronix.ratpack.metrics.keytransaction;

import ratpack.http.Status;

public enum TransactionOutcome {

    SUCCESS("success"),
    CLIENT_ERROR("client_error"),
    ERROR("error");

    public final String metricName;

    TransactionOutcome(String metricName) {
        this.metricName = metricName;
    }

    public static TransactionOutcome fromStatus(Status status) {
        // Informational, success and redirect statuses count as SUCCESS, 4xx as CLIENT_ERROR, and
        // anything else, such as 503, as ERROR.
        if (status.is1xx() || status.is2xx() || status.is3xx()) {
            return SUCCESS;
        } else if (status.is4xx()) {
            return CLIENT_ERROR;
        } else {
            return ERROR;
        }
    }
}
