package com.torronix.develocity.kubernetes.client.supportbundle;

import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction;

import java.util.Collection;

/**
 * Actions to run in order, and what to clean up after them.
 */
public record ActionSet(Collection<SupportAction> actions, Runnable cleanupAction) {

    public void cleanup() {
        cleanupAction.run();
    }
}
