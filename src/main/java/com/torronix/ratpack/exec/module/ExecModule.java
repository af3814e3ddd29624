package com.torronix.ratpack.exec.module;

import com.torronix.guice.BaseModule;

/**
 * Installed by modules that run on the server's execution controller. The controller is bound by the Ratpack server
 * itself; this module adds no binding of its own.
 */
public final class ExecModule extends BaseModule {

    @Override
    protected void configure() {
    }

}
