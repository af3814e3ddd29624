/*
 * Checks how ObjectStorageModule picks the one ObjectStore to provide from the stores bound into a
 * Guice multibinder set. With only unconfigured stores it provides the shared unconfigured
 * instance. With one configured store it provides that store wrapped in a TimingObjectStore. With
 * two configured stores, providing fails with a message that names both types.
 */
package com.torronix.enterprise.objectstorage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectStorageModuleTest {

    /**
     * Test store that reports itself configured and takes its type from the constructor argument,
     * so the multiple-stores error message can name each one.
     */
    static final class ConfiguredStore extends UnconfiguredObjectStore {
        private final ObjectStoreType type;

        ConfiguredStore(String type) {
            this.type = ObjectStoreType.of(type);
        }

        @Override
        public boolean isConfigured() {
            return true;
        }

        @Override
        public ObjectStoreType getType() {
            return type;
        }
    }

    /**
     * Builds a new injector on every call and adds each given store to the ObjectStore set
     * binding. It then asks for the single ObjectStore that the module derives from that set, so
     * the two-configured-stores failure is thrown out of this call.
     */
    static ObjectStore provided(ObjectStore... stores) {
        Injector injector = Guice.createInjector(new ObjectStorageModule(), binder -> List.of(stores)
            .forEach(store -> Multibinder.newSetBinder(binder, ObjectStore.class).addBinding().toInstance(store)));
        return injector.getInstance(ObjectStore.class);
    }

    @Test
    void providedStoreIsTheUnconfiguredOneTheTimedConfiguredOneOrNoneWhenTwoAreConfigured() {
        assertThat(provided(new UnconfiguredObjectStore())).isSameAs(UnconfiguredObjectStore.INSTANCE);
        // The unconfigured instance rejects reads with IllegalStateException instead of returning
        // an empty result.
        assertThatThrownBy(() -> UnconfiguredObjectStore.INSTANCE.read("key")).isInstanceOf(IllegalStateException.class);

        ObjectStore one = provided(new ConfiguredStore("one"), new UnconfiguredObjectStore());
        assertThat(one).isInstanceOf(TimingObjectStore.class);
        // unwrap reaches through the timing wrapper to the configured store passed in above.
        assertThat(one.unwrap(ConfiguredStore.class).getType().getName()).isEqualTo("one");

        assertThatThrownBy(() -> provided(new ConfiguredStore("one"), new ConfiguredStore("two")))
            .hasMessageContaining("Multiple object stores are enabled: ").hasMessageContaining("one").hasMessageContaining("two");
    }
}
