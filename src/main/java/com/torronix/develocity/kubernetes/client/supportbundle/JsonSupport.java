/*
 * Shares one indenting Jackson mapper; the instance is global, so any change to its configuration
 * reaches every caller.
 */
package com.torronix.develocity.kubernetes.client.supportbundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The JSON the bundle's files are written in.
 */
public final class JsonSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private JsonSupport() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
