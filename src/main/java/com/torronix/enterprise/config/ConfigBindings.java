package com.torronix.enterprise.config;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.util.Types;

import java.util.Optional;

import ratpack.server.ServerConfig;

/**
 * Binds config types to their sections of the application's config file (read by the server into its
 * {@link ServerConfig}).
 */
public final class ConfigBindings {

    private ConfigBindings() {
    }

    /**
     * Binds the type, read from the section at its {@link ConfigPath} (an absent section gives the type's defaults),
     * and {@code Optional} of it, empty when the section is absent.
     */
    @SuppressWarnings("unchecked")
    public static <T> void bind(Binder binder, Class<T> type) {
        String path = type.getAnnotation(ConfigPath.class).path();
        Provider<ServerConfig> serverConfig = binder.getProvider(ServerConfig.class);
        binder.bind(type).toProvider((Provider<T>) () -> serverConfig.get().get(path, type));
        Key<Optional<T>> optionalKey = (Key<Optional<T>>) Key.get(Types.newParameterizedType(Optional.class, type));
        binder.bind(optionalKey).toProvider((Provider<Optional<T>>) () -> serverConfig.get().getRootNode().at(path).isMissingNode()
            ? Optional.empty()
            : Optional.of(serverConfig.get().get(path, type)));
    }

}
