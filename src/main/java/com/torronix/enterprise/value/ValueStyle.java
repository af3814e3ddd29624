package com.torronix.enterprise.value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/**
 * Immutables style of the value types: {@code getX()} and {@code isX()} accessors name attribute {@code x}, and the
 * builder sets it with {@code setX(..)}. It generates nothing by itself.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@Value.Style(get = {"get*", "is*"}, init = "set*")
public @interface ValueStyle {
}
