package com.torronix.enterprise.app.notice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.torronix.enterprise.value.BuildableConfig;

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

@Generated(from = "AdminNotice", generator = "Immutables")
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
@SuppressFBWarnings()
public final class AdminNotice implements Notice {
  private final String message;
  private final Notice.Severity severity;
  private final String link;
  private final boolean external;

  private AdminNotice(AdminNotice.Builder builder) {
    this.message = builder.message;
    this.severity = builder.severity;
    this.link = builder.link;
    this.external = builder.isExternalSet()
        ? builder.external
        : Notice.super.isExternal();
  }

  private AdminNotice(
      String message,
      Notice.Severity severity,
      String link,
      boolean external) {
    this.message = message;
    this.severity = severity;
    this.link = link;
    this.external = external;
  }

  @JsonProperty(value = "message", required = true)
  @Override
  public String getMessage() {
    return message;
  }

  /**
   * Severity of the notice
   */
  @JsonProperty(value = "severity", required = true)
  @Override
  public Notice.Severity getSeverity() {
    return severity;
  }

  @JsonProperty(value = "link", required = true)
  @Override
  public String getLink() {
    return link;
  }

  @JsonProperty("isExternal")
  @Override
  public boolean isExternal() {
    return external;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Notice#getMessage() message} attribute.
   * An equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for message
   * @return A modified copy of the {@code this} object
   */
  public final AdminNotice withMessage(String value) {
    String newValue = Objects.requireNonNull(value, "message");
    if (this.message.equals(newValue)) return this;
    return validated(new AdminNotice(newValue, this.severity, this.link, this.external));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Notice#getSeverity() severity} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for severity
   * @return A modified copy of the {@code this} object
   */
  public final AdminNotice withSeverity(Notice.Severity value) {
    Notice.Severity newValue = Objects.requireNonNull(value, "severity");
    if (this.severity == newValue) return this;
    return validated(new AdminNotice(this.message, newValue, this.link, this.external));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Notice#getLink() link} attribute.
   * An equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for link
   * @return A modified copy of the {@code this} object
   */
  public final AdminNotice withLink(String value) {
    String newValue = Objects.requireNonNull(value, "link");
    if (this.link.equals(newValue)) return this;
    return validated(new AdminNotice(this.message, this.severity, newValue, this.external));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Notice#isExternal() external} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for external
   * @return A modified copy of the {@code this} object
   */
  public final AdminNotice withExternal(boolean value) {
    if (this.external == value) return this;
    return validated(new AdminNotice(this.message, this.severity, this.link, value));
  }

  /**
   * This instance is equal to all instances of {@code AdminNotice} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof AdminNotice
        && isEqualTo((AdminNotice) another);
  }

  private boolean isEqualTo(AdminNotice another) {
    return message.equals(another.message)
        && severity.equals(another.severity)
        && link.equals(another.link)
        && external == another.external;
  }

  /**
   * Computes a hash code from attributes: {@code message}, {@code severity}, {@code link}, {@code external}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + message.hashCode();
    h += (h << 5) + severity.hashCode();
    h += (h << 5) + link.hashCode();
    h += (h << 5) + Booleans.hashCode(external);
    return h;
  }

  /**
   * Prints the immutable value {@code AdminNotice} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("AdminNotice")
        .omitNullValues()
        .add("message", message)
        .add("severity", severity)
        .add("link", link)
        .add("external", external)
        .toString();
  }

  /**
   * @deprecated This is instantiation mode for Jackson / Immutables integration.
   * Use {@link AdminNotice#builder()}
   */
  @Deprecated
  @JsonDeserialize
  @SuppressWarnings({"all"})
  @Generated(from = "AdminNotice", generator = "Immutables")
  static final class AdminNoticeJson implements Notice {
    @JsonIgnore @Nullable String message;
    @JsonIgnore @Nullable Notice.Severity severity;
    @JsonIgnore @Nullable String link;
    @JsonIgnore boolean external;
    @JsonIgnore boolean externalSet;
    @JsonProperty(value = "message", required = true)
    public void setMessage(String message) {
      this.message = message;
    }
    @JsonProperty(value = "severity", required = true)
    public void setSeverity(Notice.Severity severity) {
      this.severity = severity;
    }
    @JsonProperty(value = "link", required = true)
    public void setLink(String link) {
      this.link = link;
    }
    @JsonProperty("isExternal")
    public void setExternal(boolean external) {
      this.external = external;
      this.externalSet = true;
    }
    @Override
    public String getMessage() { throw new UnsupportedOperationException(); }
    @Override
    public Notice.Severity getSeverity() { throw new UnsupportedOperationException(); }
    @Override
    public String getLink() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isExternal() { throw new UnsupportedOperationException(); }
  }

  /**
   * @deprecated This is instantiation mode for Jackson / Immutables integration.
   * Use {@link AdminNotice#builder()}
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static AdminNotice fromJson(AdminNoticeJson json) {
    AdminNotice.Builder builder = AdminNotice.builder();
    if (json.message != null) {
      builder.setMessage(json.message);
    }
    if (json.severity != null) {
      builder.setSeverity(json.severity);
    }
    if (json.link != null) {
      builder.setLink(json.link);
    }
    if (json.externalSet) {
      builder.setExternal(json.external);
    }
    return builder.build();
  }

  private static AdminNotice validated(AdminNotice instance) {
    instance.validate();
    return instance;
  }

  /**
   * Creates an immutable copy of a {@link Notice} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable AdminNotice instance
   */
  public static AdminNotice copyOf(Notice instance) {
    if (instance instanceof AdminNotice) {
      return (AdminNotice) instance;
    }
    return AdminNotice.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link AdminNotice AdminNotice}.
   * <pre>
   * AdminNotice.builder()
   *    .setMessage(String) // required {@link Notice#getMessage() message}
   *    .setSeverity(com.torronix.enterprise.app.notice.Notice.Severity) // required {@link Notice#getSeverity() severity}
   *    .setLink(String) // required {@link Notice#getLink() link}
   *    .setExternal(boolean) // optional {@link Notice#isExternal() external}
   *    .build();
   * </pre>
   * @return A new AdminNotice builder
   */
  public static AdminNotice.Builder builder() {
    return new AdminNotice.Builder();
  }

  /**
   * Builds instances of type {@link AdminNotice AdminNotice}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "AdminNotice", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder implements Notice.NoticeBuilder {
    private static final long INIT_BIT_MESSAGE = 0x1L;
    private static final long INIT_BIT_SEVERITY = 0x2L;
    private static final long INIT_BIT_LINK = 0x4L;
    private static final long OPT_BIT_EXTERNAL = 0x1L;
    private long initBits = 0x7L;
    private long optBits;

    private @Nullable String message;
    private @Nullable Notice.Severity severity;
    private @Nullable String link;
    private boolean external;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code com.torronix.enterprise.app.notice.Notice} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @Override
    public final Builder from(Notice instance) {
      Objects.requireNonNull(instance, "instance");
      setMessage(instance.getMessage());
      setSeverity(instance.getSeverity());
      setLink(instance.getLink());
      setExternal(instance.isExternal());
      return this;
    }

    /**
     * Initializes the value for the {@link Notice#getMessage() message} attribute.
     * @param message The value for message 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "message", required = true)
    @CanIgnoreReturnValue 
    public final Builder setMessage(String message) {
      this.message = Objects.requireNonNull(message, "message");
      initBits &= ~INIT_BIT_MESSAGE;
      return this;
    }

    /**
     * Initializes the value for the {@link Notice#getSeverity() severity} attribute.
     * @param severity The value for severity 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "severity", required = true)
    @CanIgnoreReturnValue 
    public final Builder setSeverity(Notice.Severity severity) {
      this.severity = Objects.requireNonNull(severity, "severity");
      initBits &= ~INIT_BIT_SEVERITY;
      return this;
    }

    /**
     * Initializes the value for the {@link Notice#getLink() link} attribute.
     * @param link The value for link 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "link", required = true)
    @CanIgnoreReturnValue 
    public final Builder setLink(String link) {
      this.link = Objects.requireNonNull(link, "link");
      initBits &= ~INIT_BIT_LINK;
      return this;
    }

    /**
     * Initializes the value for the {@link Notice#isExternal() external} attribute.
     * <p><em>If not set, this attribute will have a default value as returned by the initializer of {@link Notice#isExternal() external}.</em>
     * @param external The value for external 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("isExternal")
    @CanIgnoreReturnValue 
    public final Builder setExternal(boolean external) {
      this.external = external;
      optBits |= OPT_BIT_EXTERNAL;
      return this;
    }

    /**
     * Clears the value of this builder.
     * @return {@code this} builder for use in a chained invocation.
     */
    @CanIgnoreReturnValue 
    public Builder clear() {
      initBits = 0x7L;
      optBits = 0;
      message = null;
      severity = null;
      link = null;
      external = false;
      return this;
    }

    /**
     * Builds a new {@link AdminNotice AdminNotice}.
     * @return An immutable instance of AdminNotice
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public AdminNotice build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return AdminNotice.validated(new AdminNotice(this));
    }

    private boolean isExternalSet() {
      return (optBits & OPT_BIT_EXTERNAL) != 0;
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_MESSAGE) != 0) attributes.add("message");
      if ((initBits & INIT_BIT_SEVERITY) != 0) attributes.add("severity");
      if ((initBits & INIT_BIT_LINK) != 0) attributes.add("link");
      return "Cannot build AdminNotice, some of required attributes are not set " + attributes;
    }

    @Override
    public BuildableConfig buildConfig() {
      return build();
    }
  }
}
