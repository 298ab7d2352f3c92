/*
 * Registers every BPMN resource on the classpath with the reporting server. This happens once when
 * the application is ready and again on each RegisterEvent. Resources are converted into
 * RegisterEvents, stamped with the process id and application context id, and posted one by one. A
 * failed post schedules a new RegisterEvent two minutes later, which repeats the whole pass; while
 * one is scheduled, further failures schedule no other.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.converter.ResourceToRegisterEventConverter;
import de.mivalio.process.reporting.models.RegisterEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class ProcessDefinitionRegisterService {

    private static final Logger log = LogManager.getLogger(HeartBeatService.class);

    private final ReportingRestService restTemplate;
    private final ReportingProperties reportingProperties;
    private final ResourcePatternResolver resourcePatternResolver;
    private final ResourceToRegisterEventConverter registerEventConverter;
    private final ApplicationContext applicationContext;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ApplicationEventPublisher publisher;
    private final AtomicBoolean retryScheduled = new AtomicBoolean();

    public ProcessDefinitionRegisterService(ReportingRestService restTemplate, ReportingProperties reportingProperties, ResourcePatternResolver resourcePatternResolver, ResourceToRegisterEventConverter registerEventConverter, ApplicationContext applicationContext, ScheduledExecutorService scheduledExecutorService, ApplicationEventPublisher publisher) {
        this.restTemplate = restTemplate;
        this.reportingProperties = reportingProperties;
        this.resourcePatternResolver = resourcePatternResolver;
        this.registerEventConverter = registerEventConverter;
        this.applicationContext = applicationContext;
        this.scheduledExecutorService = scheduledExecutorService;
        this.publisher = publisher;
    }

    /**
     * Triggered by ApplicationReadyEvent at startup, by HeartBeatService on an empty heartbeat
     * response, and by the delayed retry below.
     */
    @EventListener({ApplicationReadyEvent.class, RegisterEvent.class})
    public void registerProcessDefinition() {

        Resource[] resources = getBpmnResources();
        List<RegisterEvent> registerEvents = registerEventConverter.convertList(resources, reportingProperties);

        registerEvents.forEach(this::registerProcessDefinition);
    }

    private void registerProcessDefinition(RegisterEvent event) {

        // Any process id set by the converter is overwritten with the configured one. The bounded
        // context is the Spring application context id.
        event.setProcessId(reportingProperties.getProcessId());
        event.setBoundedContext(applicationContext.getId());

        try {
            // The response body is ignored. A non-OK status or a transport failure lands in the
            // catch block.
            restTemplate.postForEntity("/api/definition", event, Map.class);
            log.info("Process Definition: [{}] [{}] successfully registered.", reportingProperties.getProcessName(), reportingProperties.getProcessId());

        } catch (Exception e) {
            log.warn("Unable to register Process Definition: [{}] [{}]! Reason: {}",
                    reportingProperties.getProcessName(), reportingProperties.getProcessId(), e.getMessage());

            // The retry republishes a RegisterEvent, so every resource is registered again, not
            // just the failed one. If several posts fail, only the first schedules a retry, and
            // one full pass follows.
            if (retryScheduled.compareAndSet(false, true)) {
                scheduledExecutorService.schedule(() -> {
                    retryScheduled.set(false);
                    publisher.publishEvent(new RegisterEvent());
                }, 2, TimeUnit.MINUTES);
            }
        }
    }

    @SneakyThrows
    private Resource[] getBpmnResources() {
        return resourcePatternResolver.getResources(ResourcePatternResolver.CLASSPATH_URL_PREFIX + "**/*.bpmn");
    }
}
