package com.torronix.enterprise.value;

/**
 * A value type of config or data, built through its builder {@code B} into the immutable implementation {@code I}.
 *
 * @param <C> the value type
 * @param <I> its immutable implementation
 * @param <B> the builder of {@code I}
 */
public interface BuildableConfig<C, I, B> {
}
