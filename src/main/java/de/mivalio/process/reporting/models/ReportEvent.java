/*
 * Mutable data holder whose accessors, equals, hashCode and toString come from Lombok's @Data.
 */
package de.mivalio.process.reporting.models;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

@Data
public class ReportEvent {

    private String elementId;
    private String transactionId;
    private String processId;
    private String executionId;
    private String processVersion;
    private String errorMessage;
    private ReportStatus status;
    private LocalDateTime eventTime;
    /**
     * These primitive counts read as zero when never set, while the object fields read as null.
     */
    private int retryCount;
    private int partCount;
    private String referenceId;
    private String referenceType;
    private String startedBy;
    private String multipleInstanceIndex;
    private String payload;
    private Map<String, Object> params;
    /**
     * For these primitive booleans Lombok generates isStartEvent and isEndEvent rather than
     * get-prefixed getters.
     */
    private boolean startEvent;
    private boolean endEvent;

}
