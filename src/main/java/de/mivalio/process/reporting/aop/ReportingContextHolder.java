package de.mivalio.process.reporting.aop;

import de.mivalio.process.reporting.models.EventData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds event data by event id in one map shared across threads.
 */
public final class ReportingContextHolder {

    /**
     * A synchronized HashMap, so threads can add and read entries at once; entries are only added
     * here and never removed.
     */
    private static final Map<Object, EventData<?, ?>> SHARED_THREAD = Collections.synchronizedMap(new HashMap<>());

    /**
     * The event id is the key, so a later event with the same id replaces the earlier entry.
     */
    static void set(EventData<?, ?> eventData) {
        SHARED_THREAD.put(eventData.getEventId(), eventData);
    }

    static EventData<?, ?> get(Object eventId) {
        return SHARED_THREAD.get(eventId);
    }

    private ReportingContextHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
