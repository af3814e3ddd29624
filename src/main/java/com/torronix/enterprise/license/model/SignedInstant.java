package com.torronix.enterprise.license.model;

import com.torronix.enterprise.license.key.SigningKeyId;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;

import java.time.Instant;

/**
 * An instant with the signature made over it and the id of the key that made the signature.
 */
public interface SignedInstant extends BuildableConfig<SignedInstant, ImmutableSignedInstant, ImmutableSignedInstant.Builder> {

    Instant getInstant();

    String getSignature();

    SigningKeyId getSigningKeyId();

    /**
     * Runs when an instance is built or copied. The signature is verified where the signing key is known, not here.
     */
    default void check() {
    }

    interface Builder extends ConfigBuilder<SignedInstant, ImmutableSignedInstant.Builder> {
    }
}
