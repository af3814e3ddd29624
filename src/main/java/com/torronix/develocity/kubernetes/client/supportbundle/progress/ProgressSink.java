package com.torronix.develocity.kubernetes.client.supportbundle.progress;

/**
 * Where the progress of a bundle generation goes: the action count and what is being done.
 */
public interface ProgressSink {

    void setTotalActions(int total);

    /**
     * Moves on to the next action.
     */
    void advance();

    void setCurrentAction(int actionNumber);

    void reportHeader(String header);

    void reportDetails(String details);

    default void report(String header) {
        reportHeader(header);
    }
}
