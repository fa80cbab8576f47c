/*
 * Converts the model to and from JSON through one shared ObjectMapper, built and configured once
 * when the class loads. Because the mapper is never reconfigured afterwards, both methods can be
 * called from any thread.
 */
package com.sysavio.mfvppackaging.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON conversion of the model; fields that a class does not know are ignored when reading.
 */
public final class JsonUtils {

    /**
     * With this feature off, a class can read a larger body and keep only its own fields. For
     * example, a full stored asset read as AddAssetSuccResponse keeps just its id.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String toJsonString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * Throws IOException, including Jackson's parse and mapping errors, when the JSON is malformed
     * or does not fit the target type.
     */
    public static <T> T toObject(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
