/*
 * Keeps one event data object per thread; the aspect sets it when a start-event method runs and
 * reads it first when later annotated methods look up their event data.
 */
package de.mivalio.process.reporting.aop;

import de.mivalio.process.reporting.models.EventData;

public final class ReportingLocalContextHolder {

    private static final ThreadLocal<EventData<?, ?>> THREAD_LOCAL = new ThreadLocal<>();

    static void set(EventData<?, ?> eventData) {
        THREAD_LOCAL.set(eventData);
    }

    static EventData<?, ?> get() {
        return THREAD_LOCAL.get();
    }

    private ReportingLocalContextHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
