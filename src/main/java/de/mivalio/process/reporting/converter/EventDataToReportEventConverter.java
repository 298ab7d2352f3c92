/*
 * Fills a ReportEvent from an incoming EventData and the BpmnElement annotation of the reported
 * element. Transaction id, execution id, retry count, category and starter come from the event,
 * and element and process markers come from the annotation. The status always starts as STARTED,
 * stamped with the current local time.
 */
package de.mivalio.process.reporting.converter;

import de.mivalio.model.converter.MetaConverter;
import de.mivalio.process.reporting.annotations.BpmnElement;
import de.mivalio.process.reporting.models.EventData;
import de.mivalio.process.reporting.models.ReportEvent;
import de.mivalio.process.reporting.models.ReportStatus;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EventDataToReportEventConverter implements MetaConverter<ReportEvent, EventData<?, ?>, BpmnElement> {

    @Override
    public void update(ReportEvent dest, EventData<?, ?> orig, BpmnElement meta) {

        dest.setTransactionId(orig.getEventId());
        // Stamped at conversion time, not taken from the event's eventTriggeredAt.
        dest.setEventTime(LocalDateTime.now());
        dest.setStatus(ReportStatus.STARTED);
        dest.setExecutionId(orig.getEventExecutionId());
        dest.setRetryCount(orig.getEventRetryCount());
        dest.setElementId(meta.id());
        // A blank or whitespace-only processId in the annotation becomes null rather than an empty
        // string.
        dest.setProcessId(StringUtils.trimToNull(meta.processId()));
        dest.setStartEvent(meta.startEvent());
        dest.setEndEvent(meta.endEvent());
        dest.setMultipleInstanceIndex(meta.multipleInstance());
        dest.setReferenceType(orig.getEventCategory());
        dest.setStartedBy(orig.getEventTriggeredBy());
    }
}
