package com.torronix.guice;

import com.google.inject.AbstractModule;

/**
 * Base of the project's Guice modules. Modules install the modules they need, so one module may be installed several
 * times: Guice keeps one of equal modules, and these are equal by class.
 */
public abstract class BaseModule extends AbstractModule {

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
