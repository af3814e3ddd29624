/*
 * Value type for admin notices with a message, severity, link and an external flag that defaults
 * to false, built through the AdminNotice builder. Notices sort by severity, then message, then
 * the external flag, and links must parse as URIs.
 */
package com.torronix.enterprise.app.notice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;
import com.torronix.enterprise.value.ValueStyle;

import java.net.URI;
import java.util.Comparator;

import org.immutables.value.Value;

@ValueStyle
public interface Notice extends BuildableConfig<Notice, AdminNotice, AdminNotice.Builder>, Comparable {

    /**
     * The link is not part of the order, so two notices that differ only by link compare as equal.
     * Severity follows enum order, so ERROR sorts before WARNING.
     */
    Comparator<Notice> ORDER =
        Comparator.comparing(Notice::getSeverity).
            thenComparing(Notice::getMessage).
            thenComparing(Notice::isExternal);

    String getMessage();

    Severity getSeverity();

    String getLink();

    @JsonProperty("isExternal")
    default boolean isExternal() {
        return false;
    }

    // Rejects links that are not valid URIs
    @Value.Check
    default void validate() {
        URI.create(getLink());
    }

    default int compareNotice(Notice o) {
        return ORDER.compare(this, o);
    }

    @Override
    default int compareTo(Object o) {
        // Casts without checking, so comparing against a non-Notice throws ClassCastException.
        return compareNotice((Notice) o);
    }

    enum Severity {
        ERROR,
        WARNING
    }

    interface NoticeBuilder extends ConfigBuilder<Notice, AdminNotice.Builder> {
    }
}
