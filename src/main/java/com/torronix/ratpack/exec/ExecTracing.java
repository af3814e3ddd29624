package com.torronix.ratpack.exec;

import org.slf4j.LoggerFactory;

import ratpack.exec.ExecStarter;
import ratpack.exec.Execution;

public final class ExecTracing {

    private ExecTracing() {
    }

    /**
     * A forked execution started on behalf of the given class; its failure is logged under that class with the name.
     */
    public static ExecStarter fork(Class<?> owner, String name) {
        return Execution.fork()
            .onError(e -> LoggerFactory.getLogger(owner).warn("Forked execution {} failed", name, e));
    }
}
