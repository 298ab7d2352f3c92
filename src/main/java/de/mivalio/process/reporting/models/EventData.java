package de.mivalio.process.reporting.models;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * Event Contract used in Reporting Project
 *
 * @param <E> Payload Object Type
 * @param <A> Attachment Object Type
 */
@Data
public class EventData<E, A> {

    /**
     * Fields are read by name when a generic event is converted with Jackson, so renaming one
     * changes the mapping.
     */
    private String eventId;
    private String eventTriggeredBy;
    private String eventCategory;
    private String eventVersion;
    private LocalDateTime eventTriggeredAt;
    private String eventName;
    private A eventAttachment;
    private E eventPayload;
    private String eventOrigin;
    /**
     * A primitive value, so a missing count becomes 0.
     */
    private int eventRetryCount;
    private String eventExecutionId;
    private Map<String, Object> params;

}
