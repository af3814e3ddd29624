package com.torronix.enterprise.java.util;

import java.util.function.Consumer;

public final class Channels {

    private Channels() {
    }

    /**
     * Applies the settings to the channel and returns it.
     */
    public static <T> T configure(T channel, Consumer<? super T> settings) {
        settings.accept(channel);
        return channel;
    }
}
