/*
 * Sends report and process events to the reporting service. Each method first stamps the event
 * with the process id and version from ReportingProperties, then posts it to its own relative
 * path; process events also get the Spring application name as runtime id.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.models.ProcessEvent;
import de.mivalio.process.reporting.models.ReportEvent;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class StartProcessReportingService {

    private final Environment environment;

    private final ReportingRestService restTemplate;

    private final ReportingProperties reportingProperties;

    @Async
    public void fireReportEvent(ReportEvent event) {

        event.setProcessId(reportingProperties.getProcessId());
        event.setProcessVersion(reportingProperties.getProcessVersion());

        // The response is read as a Map but not used.
        restTemplate.postForEntity("/api/report", event, Map.class);

        log.debug("Fire Report Event {} {} {} {}", event.getProcessId(), event.getElementId(), event.getStatus(), event.getTransactionId());
    }

    @Async
    public void fireReportEvent(ProcessEvent event) {

        event.setProcessId(reportingProperties.getProcessId());
        event.setProcessVersion(reportingProperties.getProcessVersion());
        event.setRuntimeId(getApplicationName());

        restTemplate.postForEntity("/api/process", event, Map.class);

        log.debug("Fire Process Event {} {} {}", event.getProcessId(), event.getStatus(), event.getTransactionId());
    }

    private String getApplicationName() {

        // Yields null when the property is not set.
        return environment.getProperty("spring.application.name");
    }
}
