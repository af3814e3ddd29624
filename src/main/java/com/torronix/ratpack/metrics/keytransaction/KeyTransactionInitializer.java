/*
 * Adds the singleton KeyTransactionRecorder to every execution as it starts, so the timing helpers
 * in KeyTransaction can find it there with maybeGet.
 */
package com.torronix.ratpack.metrics.keytransaction;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.exec.ExecInitializer;
import ratpack.exec.Execution;

@Singleton
final class KeyTransactionInitializer implements ExecInitializer {

    private final KeyTransactionRecorder recorder;

    @Inject
    KeyTransactionInitializer(KeyTransactionRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void init(Execution execution) {
        execution.add(KeyTransactionRecorder.class, recorder);
    }

}
