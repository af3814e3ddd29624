package com.torronix.enterprise.license.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.license.key.SigningKeyId;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "SignedInstant", generator = "Immutables")
@SuppressFBWarnings
@Immutable
public final class ImmutableSignedInstant implements SignedInstant {
  private final Instant instant;
  private final String signature;
  private final SigningKeyId signingKeyId;

  private ImmutableSignedInstant(Instant instant, String signature, SigningKeyId signingKeyId) {
    this.instant = instant;
    this.signature = signature;
    this.signingKeyId = signingKeyId;
  }

  @Override
  @JsonProperty(value = "instant", required = true)
  public Instant getInstant() {
    return instant;
  }

  @Override
  @JsonProperty(value = "signature", required = true)
  public String getSignature() {
    return signature;
  }

  @Override
  @JsonProperty(value = "signingKeyId", required = true)
  public SigningKeyId getSigningKeyId() {
    return signingKeyId;
  }

  public final ImmutableSignedInstant withInstant(Instant value) {
    if (this.instant == value) {
      return this;
    }
    Instant newValue = Objects.requireNonNull(value, "instant");
    return validate(new ImmutableSignedInstant(newValue, this.signature, this.signingKeyId));
  }

  public final ImmutableSignedInstant withSignature(String value) {
    String newValue = Objects.requireNonNull(value, "signature");
    if (this.signature.equals(newValue)) {
      return this;
    }
    return validate(new ImmutableSignedInstant(this.instant, newValue, this.signingKeyId));
  }

  public final ImmutableSignedInstant withSigningKeyId(SigningKeyId value) {
    if (this.signingKeyId == value) {
      return this;
    }
    SigningKeyId newValue = Objects.requireNonNull(value, "signingKeyId");
    return validate(new ImmutableSignedInstant(this.instant, this.signature, newValue));
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableSignedInstant && equalTo((ImmutableSignedInstant) another);
  }

  private boolean equalTo(ImmutableSignedInstant another) {
    return instant.equals(another.instant)
      && signature.equals(another.signature)
      && signingKeyId.equals(another.signingKeyId);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + instant.hashCode();
    h += (h << 5) + signature.hashCode();
    h += (h << 5) + signingKeyId.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper("SignedInstant")
      .omitNullValues()
      .add("instant", instant)
      .add("signature", signature)
      .add("signingKeyId", signingKeyId)
      .toString();
  }

  @Deprecated
  @JsonDeserialize
  @Generated(from = "SignedInstant", generator = "Immutables")
  static final class Json implements SignedInstant {
    @JsonIgnore
    @Nullable
    Instant instant;
    @JsonIgnore
    @Nullable
    String signature;
    @JsonIgnore
    @Nullable
    SigningKeyId signingKeyId;

    @JsonProperty(value = "instant", required = true)
    public void setInstant(Instant instant) {
      this.instant = instant;
    }

    @JsonProperty(value = "signature", required = true)
    public void setSignature(String signature) {
      this.signature = signature;
    }

    @JsonProperty(value = "signingKeyId", required = true)
    public void setSigningKeyId(SigningKeyId signingKeyId) {
      this.signingKeyId = signingKeyId;
    }

    @Override
    public Instant getInstant() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getSignature() {
      throw new UnsupportedOperationException();
    }

    @Override
    public SigningKeyId getSigningKeyId() {
      throw new UnsupportedOperationException();
    }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableSignedInstant fromJson(Json json) {
    ImmutableSignedInstant.Builder builder = ImmutableSignedInstant.builder();
    if (json.instant != null) {
      builder.instant(json.instant);
    }
    if (json.signature != null) {
      builder.signature(json.signature);
    }
    if (json.signingKeyId != null) {
      builder.signingKeyId(json.signingKeyId);
    }
    return builder.build();
  }

  private static ImmutableSignedInstant validate(ImmutableSignedInstant instance) {
    instance.check();
    return instance;
  }

  public static ImmutableSignedInstant copyOf(SignedInstant instance) {
    if (instance instanceof ImmutableSignedInstant) {
      return (ImmutableSignedInstant) instance;
    }
    return ImmutableSignedInstant.builder().from(instance).build();
  }

  public static ImmutableSignedInstant.Builder builder() {
    return new ImmutableSignedInstant.Builder();
  }

  @Generated(from = "SignedInstant", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder implements SignedInstant.Builder {
    private static final long INIT_BIT_INSTANT = 1L;
    private static final long INIT_BIT_SIGNATURE = 2L;
    private static final long INIT_BIT_SIGNING_KEY_ID = 4L;
    private long initBits = 7L;
    @Nullable
    private Instant instant;
    @Nullable
    private String signature;
    @Nullable
    private SigningKeyId signingKeyId;

    private Builder() {
    }

    @Override
    @CanIgnoreReturnValue
    public final ImmutableSignedInstant.Builder from(SignedInstant instance) {
      Objects.requireNonNull(instance, "instance");
      instant(instance.getInstant());
      signature(instance.getSignature());
      signingKeyId(instance.getSigningKeyId());
      return this;
    }

    @JsonProperty(value = "instant", required = true)
    @CanIgnoreReturnValue
    public final ImmutableSignedInstant.Builder instant(Instant instant) {
      this.instant = Objects.requireNonNull(instant, "instant");
      initBits &= ~INIT_BIT_INSTANT;
      return this;
    }

    @JsonProperty(value = "signature", required = true)
    @CanIgnoreReturnValue
    public final ImmutableSignedInstant.Builder signature(String signature) {
      this.signature = Objects.requireNonNull(signature, "signature");
      initBits &= ~INIT_BIT_SIGNATURE;
      return this;
    }

    @JsonProperty(value = "signingKeyId", required = true)
    @CanIgnoreReturnValue
    public final ImmutableSignedInstant.Builder signingKeyId(SigningKeyId signingKeyId) {
      this.signingKeyId = Objects.requireNonNull(signingKeyId, "signingKeyId");
      initBits &= ~INIT_BIT_SIGNING_KEY_ID;
      return this;
    }

    @CanIgnoreReturnValue
    public ImmutableSignedInstant.Builder clear() {
      initBits = 7L;
      instant = null;
      signature = null;
      signingKeyId = null;
      return this;
    }

    public ImmutableSignedInstant build() {
      if (initBits != 0L) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return ImmutableSignedInstant.validate(new ImmutableSignedInstant(instant, signature, signingKeyId));
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_INSTANT) != 0L) {
        attributes.add("instant");
      }
      if ((initBits & INIT_BIT_SIGNATURE) != 0L) {
        attributes.add("signature");
      }
      if ((initBits & INIT_BIT_SIGNING_KEY_ID) != 0L) {
        attributes.add("signingKeyId");
      }
      return "Cannot build SignedInstant, some of required attributes are not set " + attributes;
    }

    @Override
    public BuildableConfig buildConfig() {
      return build();
    }
  }
}
