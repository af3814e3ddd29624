package com.torronix.enterprise.objectstorage.s3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.java.storage.StorageSize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "S3ImplementationConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
public final class ImmutableS3ImplementationConfig
    implements S3ImplementationConfig
{
  private final boolean deleteObjectsSupported;
  private final int listObjectsMaxKeys;
  private final StorageSize minimumMultipartPartSize;

  private ImmutableS3ImplementationConfig() {
    this.deleteObjectsSupported = lazyAttributes.getDeleteObjectsSupported();
    this.listObjectsMaxKeys = lazyAttributes.getListObjectsMaxKeys();
    this.minimumMultipartPartSize = lazyAttributes.getMinimumMultipartPartSize();
    this.lazyAttributes = null;
  }

  private ImmutableS3ImplementationConfig(Builder builder) {
    if (builder.isDeleteObjectsSupportedSet()) {
      lazyAttributes.setDeleteObjectsSupported(builder.deleteObjectsSupported);
    }
    if (builder.isListObjectsMaxKeysSet()) {
      lazyAttributes.setListObjectsMaxKeys(builder.listObjectsMaxKeys);
    }
    if (builder.minimumMultipartPartSize != null) {
      lazyAttributes.setMinimumMultipartPartSize(builder.minimumMultipartPartSize);
    }
    this.deleteObjectsSupported = lazyAttributes.getDeleteObjectsSupported();
    this.listObjectsMaxKeys = lazyAttributes.getListObjectsMaxKeys();
    this.minimumMultipartPartSize = lazyAttributes.getMinimumMultipartPartSize();
    this.lazyAttributes = null;
  }

  private ImmutableS3ImplementationConfig(
      boolean deleteObjectsSupported,
      int listObjectsMaxKeys,
      StorageSize minimumMultipartPartSize) {
    this.deleteObjectsSupported = deleteObjectsSupported;
    this.listObjectsMaxKeys = listObjectsMaxKeys;
    this.minimumMultipartPartSize = minimumMultipartPartSize;
    this.lazyAttributes = null;
  }

  private transient volatile LazyAttributes lazyAttributes = new LazyAttributes();

  @Generated(from = "S3ImplementationConfig", generator = "Immutables")
  private final class LazyAttributes {
    private byte deleteObjectsSupportedState = STATE_FLAG_UNINITIALIZED;
    private boolean deleteObjectsSupportedValue;

    boolean getDeleteObjectsSupported() {
      if (deleteObjectsSupportedState == STATE_FLAG_IN_PROGRESS) {
        throw new IllegalStateException(describeCycle());
      }
      if (deleteObjectsSupportedState == STATE_FLAG_UNINITIALIZED) {
        deleteObjectsSupportedState = STATE_FLAG_IN_PROGRESS;
        deleteObjectsSupportedValue = ImmutableS3ImplementationConfig.this.defaultDeleteObjectsSupported();
        deleteObjectsSupportedState = STATE_FLAG_INITIALIZED;
      }
      return deleteObjectsSupportedValue;
    }

    void setDeleteObjectsSupported(boolean value) {
      deleteObjectsSupportedValue = value;
      deleteObjectsSupportedState = STATE_FLAG_INITIALIZED;
    }

    private byte listObjectsMaxKeysState = STATE_FLAG_UNINITIALIZED;
    private int listObjectsMaxKeysValue;

    int getListObjectsMaxKeys() {
      if (listObjectsMaxKeysState == STATE_FLAG_IN_PROGRESS) {
        throw new IllegalStateException(describeCycle());
      }
      if (listObjectsMaxKeysState == STATE_FLAG_UNINITIALIZED) {
        listObjectsMaxKeysState = STATE_FLAG_IN_PROGRESS;
        listObjectsMaxKeysValue = ImmutableS3ImplementationConfig.this.defaultListObjectsMaxKeys();
        listObjectsMaxKeysState = STATE_FLAG_INITIALIZED;
      }
      return listObjectsMaxKeysValue;
    }

    void setListObjectsMaxKeys(int value) {
      listObjectsMaxKeysValue = value;
      listObjectsMaxKeysState = STATE_FLAG_INITIALIZED;
    }

    private byte minimumMultipartPartSizeState = STATE_FLAG_UNINITIALIZED;
    private StorageSize minimumMultipartPartSizeValue;

    StorageSize getMinimumMultipartPartSize() {
      if (minimumMultipartPartSizeState == STATE_FLAG_IN_PROGRESS) {
        throw new IllegalStateException(describeCycle());
      }
      if (minimumMultipartPartSizeState == STATE_FLAG_UNINITIALIZED) {
        minimumMultipartPartSizeState = STATE_FLAG_IN_PROGRESS;
        minimumMultipartPartSizeValue = Objects.requireNonNull(ImmutableS3ImplementationConfig.this.defaultMinimumMultipartPartSize(), "minimumMultipartPartSize");
        minimumMultipartPartSizeState = STATE_FLAG_INITIALIZED;
      }
      return minimumMultipartPartSizeValue;
    }

    void setMinimumMultipartPartSize(StorageSize value) {
      minimumMultipartPartSizeValue = value;
      minimumMultipartPartSizeState = STATE_FLAG_INITIALIZED;
    }

    private String describeCycle() {
      List<String> attributes = new ArrayList<>();
      if (deleteObjectsSupportedState == STATE_FLAG_IN_PROGRESS) attributes.add("deleteObjectsSupported");
      if (listObjectsMaxKeysState == STATE_FLAG_IN_PROGRESS) attributes.add("listObjectsMaxKeys");
      if (minimumMultipartPartSizeState == STATE_FLAG_IN_PROGRESS) attributes.add("minimumMultipartPartSize");
      return "Cannot build S3ImplementationConfig, attribute initializers form cycle " + attributes;
    }
  }

  private static final byte STATE_FLAG_UNINITIALIZED = 0;
  private static final byte STATE_FLAG_IN_PROGRESS = -1;
  private static final byte STATE_FLAG_INITIALIZED = 1;

  private boolean defaultDeleteObjectsSupported() {
    return S3ImplementationConfig.super.deleteObjectsSupported();
  }

  private int defaultListObjectsMaxKeys() {
    return S3ImplementationConfig.super.batchSize();
  }

  private StorageSize defaultMinimumMultipartPartSize() {
    return S3ImplementationConfig.super.maxObjectSize();
  }

  /**
   * @return The value of the {@code deleteObjectsSupported} attribute
   */
  @JsonProperty("deleteObjectsSupported")
  @Override
  public boolean deleteObjectsSupported() {
    LazyAttributes local = this.lazyAttributes;
    return local != null
        ? local.getDeleteObjectsSupported()
        : this.deleteObjectsSupported;
  }

  /**
   * @return The value of the {@code listObjectsMaxKeys} attribute
   */
  @JsonProperty("listObjectsMaxKeys")
  @Override
  public int batchSize() {
    LazyAttributes local = this.lazyAttributes;
    return local != null
        ? local.getListObjectsMaxKeys()
        : this.listObjectsMaxKeys;
  }

  /**
   * @return The value of the {@code minimumMultipartPartSize} attribute
   */
  @JsonProperty("minimumMultipartPartSize")
  @Override
  public StorageSize maxObjectSize() {
    LazyAttributes local = this.lazyAttributes;
    return local != null
        ? local.getMinimumMultipartPartSize()
        : this.minimumMultipartPartSize;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link S3ImplementationConfig#deleteObjectsSupported() deleteObjectsSupported} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for deleteObjectsSupported
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableS3ImplementationConfig withDeleteObjectsSupported(boolean value) {
    if (this.deleteObjectsSupported == value) return this;
    return validate(new ImmutableS3ImplementationConfig(value, this.listObjectsMaxKeys, this.minimumMultipartPartSize));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link S3ImplementationConfig#batchSize() listObjectsMaxKeys} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for listObjectsMaxKeys
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableS3ImplementationConfig withListObjectsMaxKeys(int value) {
    if (this.listObjectsMaxKeys == value) return this;
    return validate(new ImmutableS3ImplementationConfig(this.deleteObjectsSupported, value, this.minimumMultipartPartSize));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link S3ImplementationConfig#maxObjectSize() minimumMultipartPartSize} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for minimumMultipartPartSize
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableS3ImplementationConfig withMinimumMultipartPartSize(StorageSize value) {
    if (this.minimumMultipartPartSize == value) return this;
    StorageSize newValue = Objects.requireNonNull(value, "minimumMultipartPartSize");
    return validate(new ImmutableS3ImplementationConfig(this.deleteObjectsSupported, this.listObjectsMaxKeys, newValue));
  }

  /**
   * This instance is equal to all instances of {@code ImmutableS3ImplementationConfig} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableS3ImplementationConfig
        && equalTo((ImmutableS3ImplementationConfig) another);
  }

  private boolean equalTo(ImmutableS3ImplementationConfig another) {
    return deleteObjectsSupported == another.deleteObjectsSupported
        && listObjectsMaxKeys == another.listObjectsMaxKeys
        && minimumMultipartPartSize.equals(another.minimumMultipartPartSize);
  }

  /**
   * Computes a hash code from attributes: {@code deleteObjectsSupported}, {@code listObjectsMaxKeys}, {@code minimumMultipartPartSize}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Booleans.hashCode(deleteObjectsSupported);
    h += (h << 5) + listObjectsMaxKeys;
    h += (h << 5) + minimumMultipartPartSize.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code S3ImplementationConfig} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("S3ImplementationConfig")
        .omitNullValues()
        .add("deleteObjectsSupported", deleteObjectsSupported)
        .add("listObjectsMaxKeys", listObjectsMaxKeys)
        .add("minimumMultipartPartSize", minimumMultipartPartSize)
        .toString();
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableS3ImplementationConfig fromJson(JsonS3ImplementationConfig json) {
    Builder builder = ImmutableS3ImplementationConfig.builder();
    if (json.deleteObjectsSupportedSet) {
      builder.withDeleteObjectsSupported(json.deleteObjectsSupported);
    }
    if (json.listObjectsMaxKeysSet) {
      builder.withListObjectsMaxKeys(json.listObjectsMaxKeys);
    }
    if (json.minimumMultipartPartSize != null) {
      builder.withMinimumMultipartPartSize(json.minimumMultipartPartSize);
    }
    return builder.build();
  }

  // Returns the shared default instance when the given one is equal to it
  private static ImmutableS3ImplementationConfig validate(ImmutableS3ImplementationConfig instance) {
    return DEFAULT_INSTANCE != null && DEFAULT_INSTANCE.equalTo(instance) ? DEFAULT_INSTANCE : instance;
  }

  /**
   * Returns default instance of {@code ImmutableS3ImplementationConfig}.
   * @return default instance
   */
  public static ImmutableS3ImplementationConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final ImmutableS3ImplementationConfig DEFAULT_INSTANCE = validate(new ImmutableS3ImplementationConfig());

  /**
   * Creates an immutable copy of a {@link S3ImplementationConfig} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable S3ImplementationConfig instance
   */
  public static ImmutableS3ImplementationConfig copyOf(S3ImplementationConfig instance) {
    if (instance instanceof ImmutableS3ImplementationConfig) {
      return (ImmutableS3ImplementationConfig) instance;
    }
    return ImmutableS3ImplementationConfig.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableS3ImplementationConfig ImmutableS3ImplementationConfig}.
   * <pre>
   * ImmutableS3ImplementationConfig.builder()
   *    .withDeleteObjectsSupported(boolean) // optional {@link S3ImplementationConfig#deleteObjectsSupported() deleteObjectsSupported}
   *    .withListObjectsMaxKeys(int) // optional {@link S3ImplementationConfig#batchSize() listObjectsMaxKeys}
   *    .withMinimumMultipartPartSize(com.torronix.enterprise.java.storage.StorageSize) // optional {@link S3ImplementationConfig#maxObjectSize() minimumMultipartPartSize}
   *    .build();
   * </pre>
   * @return A new ImmutableS3ImplementationConfig builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableS3ImplementationConfig ImmutableS3ImplementationConfig}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "S3ImplementationConfig", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder
      implements S3ImplementationConfig.S3ImplementationConfigBuilder
  {
    private static final long INIT_BIT_DELETE_OBJECTS_SUPPORTED = 0x1L;
    private static final long INIT_BIT_LIST_OBJECTS_MAX_KEYS = 0x2L;
    private long initBits = 0x3L;

    private boolean deleteObjectsSupported;
    private int listObjectsMaxKeys;
    private @Nullable StorageSize minimumMultipartPartSize;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code S3ImplementationConfig} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    @CanIgnoreReturnValue 
    public final Builder from(S3ImplementationConfig instance) {
      Objects.requireNonNull(instance, "instance");
      withDeleteObjectsSupported(instance.deleteObjectsSupported());
      withListObjectsMaxKeys(instance.batchSize());
      withMinimumMultipartPartSize(instance.maxObjectSize());
      return this;
    }

    /**
     * Initializes the value for the {@link S3ImplementationConfig#deleteObjectsSupported() deleteObjectsSupported} attribute.
     * @param deleteObjectsSupported The value for deleteObjectsSupported 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("deleteObjectsSupported")
    @CanIgnoreReturnValue 
    public final Builder withDeleteObjectsSupported(boolean deleteObjectsSupported) {
      this.deleteObjectsSupported = deleteObjectsSupported;
      initBits &= ~INIT_BIT_DELETE_OBJECTS_SUPPORTED;
      return this;
    }

    /**
     * Initializes the value for the {@link S3ImplementationConfig#batchSize() listObjectsMaxKeys} attribute.
     * @param listObjectsMaxKeys The value for listObjectsMaxKeys 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("listObjectsMaxKeys")
    @CanIgnoreReturnValue 
    public final Builder withListObjectsMaxKeys(int listObjectsMaxKeys) {
      this.listObjectsMaxKeys = listObjectsMaxKeys;
      initBits &= ~INIT_BIT_LIST_OBJECTS_MAX_KEYS;
      return this;
    }

    /**
     * Initializes the value for the {@link S3ImplementationConfig#maxObjectSize() minimumMultipartPartSize} attribute.
     * @param minimumMultipartPartSize The value for minimumMultipartPartSize 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("minimumMultipartPartSize")
    @CanIgnoreReturnValue 
    public final Builder withMinimumMultipartPartSize(StorageSize minimumMultipartPartSize) {
      this.minimumMultipartPartSize = Objects.requireNonNull(minimumMultipartPartSize, "minimumMultipartPartSize");
      return this;
    }

    /**
     * Clears the value of all attributes of this builder.
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue public Builder clear() {
      initBits = 0x3L;
      deleteObjectsSupported = false;
      listObjectsMaxKeys = 0;
      minimumMultipartPartSize = null;
      return this;
    }

    /**
     * Builds a new {@link ImmutableS3ImplementationConfig ImmutableS3ImplementationConfig}.
     * @return An immutable instance of S3ImplementationConfig
     */
    public ImmutableS3ImplementationConfig build() {
      return ImmutableS3ImplementationConfig.validate(new ImmutableS3ImplementationConfig(this));
    }

    private boolean isDeleteObjectsSupportedSet() {
      return (initBits & INIT_BIT_DELETE_OBJECTS_SUPPORTED) == 0;
    }

    private boolean isListObjectsMaxKeysSet() {
      return (initBits & INIT_BIT_LIST_OBJECTS_MAX_KEYS) == 0;
    }

    @Override
    public BuildableConfig buildConfig() {
      return build();
    }
  }

  /**
   * Json bind variant.
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "S3ImplementationConfig", generator = "Immutables")
  static final class JsonS3ImplementationConfig
      implements S3ImplementationConfig
  {
    @JsonIgnore boolean deleteObjectsSupported;
    @JsonIgnore boolean deleteObjectsSupportedSet;
    @JsonIgnore int listObjectsMaxKeys;
    @JsonIgnore boolean listObjectsMaxKeysSet;
    @JsonIgnore @Nullable StorageSize minimumMultipartPartSize;

    @JsonProperty("deleteObjectsSupported")
    public void setDeleteObjectsSupported(boolean deleteObjectsSupported) {
      this.deleteObjectsSupported = deleteObjectsSupported;
      this.deleteObjectsSupportedSet = true;
    }

    @JsonProperty("listObjectsMaxKeys")
    public void setListObjectsMaxKeys(int listObjectsMaxKeys) {
      this.listObjectsMaxKeys = listObjectsMaxKeys;
      this.listObjectsMaxKeysSet = true;
    }

    @JsonProperty("minimumMultipartPartSize")
    public void setMinimumMultipartPartSize(StorageSize minimumMultipartPartSize) {
      this.minimumMultipartPartSize = minimumMultipartPartSize;
    }

    @Override
    public boolean deleteObjectsSupported() { throw new UnsupportedOperationException(); }

    @Override
    public int batchSize() { throw new UnsupportedOperationException(); }

    @Override
    public StorageSize maxObjectSize() { throw new UnsupportedOperationException(); }
  }
}
