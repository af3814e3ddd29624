package com.torronix.enterprise.value;

/**
 * The builder of a {@link BuildableConfig}.
 *
 * @param <C> the value type
 * @param <B> this builder's type
 */
public interface ConfigBuilder<C, B> {

    /**
     * Fills this builder with the values of the given instance.
     */
    B from(C instance);

    C build();

    /**
     * The built value, as a {@link BuildableConfig}.
     */
    default BuildableConfig<?, ?, ?> buildConfig() {
        return (BuildableConfig<?, ?, ?>) build();
    }
}
