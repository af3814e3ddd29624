/*
 * Binds a Feature type and its config: the config class is found by resolving Feature's type
 * argument against the feature type and bound from the config file. The feature is built once,
 * reflectively, through its (boolean, config) constructor, with the enabled flag from the spec's
 * predicate. The spec runs before any binding, so enabledWhen is set before the provider first
 * reads it.
 */
package com.torronix.ratpack.feature;

import com.google.common.reflect.TypeToken;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torronix.enterprise.config.ConfigBindings;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Binds a feature: its config type (the feature's type argument) from the config file, and the feature, enabled when
 * its config passes the spec's condition.
 */
public final class FeatureBinder<C> {

    /**
     * Without an enabledWhen call in the spec, every feature of this binder is enabled.
     */
    private Predicate<? super C> enabledWhen = config -> true;

    private FeatureBinder() {
    }

    @SuppressWarnings("unchecked")
    public static <C, F extends Feature<C>> void of(Class<F> featureType, Binder binder, Consumer<FeatureBinder<C>> spec) {
        // E.g. a record implementing Feature<FooConf> resolves to FooConf; only the raw class is
        // kept, so a generic config type loses its arguments.
        Class<C> configType = (Class<C>) TypeToken.of(featureType).resolveType(Feature.class.getTypeParameters()[0]).getRawType();
        FeatureBinder<C> featureBinder = new FeatureBinder<>();
        spec.accept(featureBinder);

        ConfigBindings.bind(binder, configType);
        Provider<C> config = binder.getProvider(configType);
        binder.bind(featureType).toProvider((Provider<F>) () -> {
            C conf = config.get();
            try {
                var constructor = featureType.getDeclaredConstructor(boolean.class, configType);
                constructor.setAccessible(true);
                return constructor.newInstance(featureBinder.enabledWhen.test(conf), conf);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create feature " + featureType.getName(), e);
            }
        }).in(Singleton.class);
    }

    public FeatureBinder<C> config() {
        return this;
    }

    public FeatureBinder<C> enabledWhen(Predicate<? super C> condition) {
        this.enabledWhen = condition;
        return this;
    }

}
