package com.torronix.enterprise.value;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A value type of config or data, built through its builder {@code B} into the immutable implementation {@code I}.
 *
 * @param <C> the value type
 * @param <I> its immutable implementation
 * @param <B> the builder of {@code I}
 */
public interface BuildableConfig<C, I, B> {

    /**
     * The value of the type with every attribute at its default, built by its implementation's empty builder.
     */
    static <T> T defaultInstance(Class<T> type) {
        for (Type superType : type.getGenericInterfaces()) {
            if (superType instanceof ParameterizedType parameterized && parameterized.getRawType() == BuildableConfig.class) {
                try {
                    Class<?> implementation = (Class<?>) parameterized.getActualTypeArguments()[1];
                    Object builder = implementation.getMethod("builder").invoke(null);
                    return type.cast(builder.getClass().getMethod("build").invoke(builder));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot build the default of " + type.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " is not a BuildableConfig");
    }
}
