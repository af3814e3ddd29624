package com.torronix.ratpack.internalinfo;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

/**
 * Routes of the server's internal information, all mounted under one prefix.
 */
public interface InternalInfoRoutes {

    /**
     * Adds the routes to the given chain, a Ratpack {@code Chain}.
     */
    void execute(Object chain) throws Exception;

    static void register(Binder binder, Class<? extends InternalInfoRoutes> routesClass) {
        Multibinder.newSetBinder(binder, InternalInfoRoutes.class).addBinding().to(routesClass);
    }

}
