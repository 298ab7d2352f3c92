package de.mivalio.process.reporting.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Holds the one ObjectMapper the reporting utilities share; it writes Java time values.
 */
public final class ObjectMapperUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    private ObjectMapperUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
