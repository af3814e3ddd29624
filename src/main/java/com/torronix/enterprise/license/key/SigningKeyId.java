package com.torronix.enterprise.license.key;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Identifies the key a signature was made with. It is written to JSON as its plain string value.
 */
public record SigningKeyId(String value) {

    @JsonCreator
    public SigningKeyId {
        Objects.requireNonNull(value, "value");
    }

    @JsonValue
    @Override
    public String value() {
        return value;
    }
}
