/*
 * Builds a heartbeat from the configured process id, version and the current time, and posts it to
 * the reporting server. When the server answers with an empty body, it publishes a RegisterEvent
 * so the process definitions are registered again. Exceptions from the post reach the caller.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.models.HeartBeatEvent;
import de.mivalio.process.reporting.models.RegisterEvent;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class HeartBeatService {

    private final ReportingRestService restTemplate;
    private final ApplicationEventPublisher publisher;
    private final ReportingProperties reportingProperties;

    public HeartBeatService(ReportingRestService restTemplate, ApplicationEventPublisher publisher, ReportingProperties reportingProperties) {
        this.restTemplate = restTemplate;
        this.publisher = publisher;
        this.reportingProperties = reportingProperties;
    }

    public void fireEvent() {

        HeartBeatEvent event = new HeartBeatEvent();
        event.setProcessId(reportingProperties.getProcessId());
        event.setProcessVersion(reportingProperties.getProcessVersion());
        event.setEventTime(LocalDateTime.now());

        // ReportingRestService throws unless the status is 200, so reaching the next line means an
        // OK response whose body may still be null.
        Map response = restTemplate.postForEntity("/api/definition/heart-beat", event, Map.class);

        // A null body triggers ProcessDefinitionRegisterService, which listens for RegisterEvent.
        if (Objects.isNull(response)) {
            publisher.publishEvent(new RegisterEvent());
        }
    }
}
