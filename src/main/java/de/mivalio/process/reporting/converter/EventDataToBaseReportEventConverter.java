/*
 * Fills a ReportEvent from a process event and the BPMN element metadata it belongs to, as a
 * Spring component implementing the MetaConverter update contract.
 */
package de.mivalio.process.reporting.converter;

import de.mivalio.model.converter.MetaConverter;
import de.mivalio.process.reporting.annotations.BpmnElement;
import de.mivalio.process.reporting.models.EventData;
import de.mivalio.process.reporting.models.ReportEvent;
import de.mivalio.process.reporting.models.ReportStatus;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

@Component
public class EventDataToBaseReportEventConverter<E extends EventData> implements MetaConverter<ReportEvent, E, BpmnElement> {

    @Override
    public void update(ReportEvent dest, E orig, BpmnElement meta) {

        dest.setTransactionId(orig.getEventId());
        // The time is taken when the conversion runs, not from the source event, and every event
        // filled here is marked STARTED.
        dest.setEventTime(LocalDateTime.now());
        dest.setStatus(ReportStatus.STARTED);
        dest.setExecutionId(orig.getEventExecutionId());
        dest.setElementId(meta.id());
    }
}
