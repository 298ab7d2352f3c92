/*
 * Sends ReportEvents to the reporting server's report endpoint. It fills in the configured process
 * id when the event has none and always sets the configured version. The call is asynchronous, so
 * callers neither wait for the post nor see its failures.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.models.ReportEvent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ProcessReportingService {

    private final ReportingRestService restTemplate;
    private final ReportingProperties reportingProperties;

    public ProcessReportingService(ReportingRestService restTemplate, ReportingProperties reportingProperties) {
        this.restTemplate = restTemplate;
        this.reportingProperties = reportingProperties;
    }

    /**
     * Under Spring's async support this runs on an executor thread. Exceptions from the post are
     * not returned to the caller.
     */
    @Async
    public void fireEvent(ReportEvent event) {

        // A caller-supplied process id is kept; only a null or empty one is replaced.
        if (StringUtils.isEmpty(event.getProcessId())) {
            event.setProcessId(reportingProperties.getProcessId());
        }

        event.setProcessVersion(reportingProperties.getProcessVersion());

        restTemplate.postForEntity("/api/report", event, String.class);
    }
}
