package com.torronix.enterprise.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/**
 * Immutables style of config values bound from the config file: {@code XConfig} is implemented by {@code XOptions},
 * {@code getX()}/{@code isX()} name attribute {@code x}, default methods are the defaults of their attributes and the
 * builder sets an attribute with {@code withX(..)}.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@Value.Style(typeAbstract = "*Config", typeImmutable = "*Options", get = {"get*", "is*"}, init = "with*",
    defaultAsDefault = true, visibility = Value.Style.ImplementationVisibility.PUBLIC)
public @interface BuildableConfigStyle {
}
