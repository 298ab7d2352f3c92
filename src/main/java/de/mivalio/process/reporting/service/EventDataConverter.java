/*
 * A generic contract for turning an arbitrary source object into an EventData.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.models.EventData;

public interface EventDataConverter<E, A> {

    EventData<E, A> convert(Object source);
}
