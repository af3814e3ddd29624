package com.torronix.ratpack.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The project's JSON mapping: Java 8 types (Optional) and java.time values; absent primitive fields read as their
 * default (0, false).
 */
public final class JsonMappers {

    private JsonMappers() {
    }

    public static ObjectMapper defaultMapper() {
        return new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());
    }
}
