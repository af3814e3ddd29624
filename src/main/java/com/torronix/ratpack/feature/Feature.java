package com.torronix.ratpack.feature;

/**
 * A part of the application switched on by its config section; bound by {@link FeatureBinder}. Implemented by a
 * record {@code (boolean isEnabled, C conf)}.
 */
public interface Feature<C> {

    boolean isEnabled();

    C conf();

}
