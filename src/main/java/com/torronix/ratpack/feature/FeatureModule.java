package com.torronix.ratpack.feature;

import com.torronix.guice.BaseModule;

/**
 * Installed by modules binding features. Feature configs are read from the server's config, which the server binds,
 * so nothing more is bound here.
 */
public final class FeatureModule extends BaseModule {

    @Override
    protected void configure() {
    }

}
