/*
 * Implements ProgressSink by writing each progress message both to the console and to the
 * execution context log, through log. It remembers the last header and last details to drop
 * repeats that come one after another. It also keeps completedActions so action numbers only move
 * forward, and advance counts on from it. setTotalActions must come first, because
 * setCurrentAction checks each number against the total.
 */
package com.torronix.enterprise.admincli.supportbundle;

import com.torronix.develocity.kubernetes.client.supportbundle.ActionExecutionContext;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;
import com.torronix.enterprise.cli.Console;
import com.torronix.enterprise.java.Preconditions;

import org.apache.commons.lang3.StringUtils;

class ProgressReporter implements ProgressSink {
    private final Console console;
    private final ActionExecutionContext executionContext;
    private int totalActions = 0;
    private int completedActions = 0;
    private String lastHeader = "";
    private String lastDetails = "";

    ProgressReporter(Console console, ActionExecutionContext executionContext) {
        this.console = console;
        this.executionContext = executionContext;
    }

    @Override
    public void setTotalActions(int total) {
        this.totalActions = total;
    }

    @Override
    public void advance() {
        setCurrentAction(completedActions + 1);
    }

    @Override
    public void setCurrentAction(int actionNumber) {
        // This check runs before the out-of-order test, so any number above the total throws, e.g.
        // 5 with a total of 4, even when the number is stale.
        Preconditions.checkArgument(actionNumber <= totalActions, () -> "Current progress can't be greater than total actions count");
        // e.g. with 3 done, a later 2 or 3 is ignored, while 4 prints "Executing action: 4/N".
        if (actionNumber <= completedActions) {
            // avoid reporting current action out of sequence
            return;
        }

        completedActions = actionNumber;
        log("Executing action: " + completedActions + "/" + totalActions);
    }

    @Override
    public void reportHeader(String header) {
        if (StringUtils.isBlank(header) || lastHeader.equals(header)) {
            return;
        }

        log(header);
        lastHeader = header;
    }

    @Override
    public void reportDetails(String details) {
        if (StringUtils.isBlank(details) || lastDetails.equals(details)) {
            return;
        }

        log(details);
        lastDetails = details;
    }

    private void log(String message) {
        console.println(message);
        executionContext.log(message);
    }
}
