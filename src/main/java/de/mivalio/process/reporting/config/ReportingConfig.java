package de.mivalio.process.reporting.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.mivalio.process.reporting.aop.BpmnElementAspect;
import de.mivalio.process.reporting.converter.EventDataToReportEventConverter;
import de.mivalio.process.reporting.converter.ResourceToRegisterEventConverter;
import de.mivalio.process.reporting.models.EventData;
import de.mivalio.process.reporting.scheduler.HeartBeatScheduler;
import de.mivalio.process.reporting.service.EventDataConverter;
import de.mivalio.process.reporting.service.HeartBeatService;
import de.mivalio.process.reporting.service.ProcessDefinitionRegisterService;
import de.mivalio.process.reporting.service.ProcessReportingService;
import de.mivalio.process.reporting.service.ReportingRestService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * Spring configuration for process reporting: it imports the reporting services, scheduler and
 * converters and enables async and scheduled execution for them.
 */
@EnableAsync
@EnableScheduling
@Configuration
@Import({
        EventDataToReportEventConverter.class,
        ResourceToRegisterEventConverter.class,
        ReportingRestService.class,
        ProcessDefinitionRegisterService.class,
        BpmnElementAspect.class,
        ReportingProperties.class,
        HeartBeatScheduler.class,
        HeartBeatService.class,
        ProcessReportingService.class
})
public class ReportingConfig {

    /**
     * Fallback converter, used if no other EventDataConverter bean is defined
     *
     * @param objectMapper to convert event object to {@link EventData}
     * @return use existing jackson object mapper factory
     */
    @Bean
    @ConditionalOnMissingBean
    @SuppressWarnings("unchecked")
    EventDataConverter<?, ?> eventDataConverter(ObjectMapper objectMapper) {
        // One lambda serves any event type; Jackson maps the event's properties onto EventData by
        // name, so the event needs matching property names.
        return event -> objectMapper.convertValue(event, EventData.class);
    }

    // Backs off when the application defines its own ScheduledExecutorService, and the container
    // calls shutdown on it when the context closes.
    @ConditionalOnMissingBean
    @Bean(name = "scheduledExecutorService", destroyMethod = "shutdown")
    public ScheduledExecutorService scheduledExecutorService() {
        // A fixed core of 10 threads is shared by all scheduled work that uses this bean.
        return Executors.newScheduledThreadPool(10);
    }

    /**
     * Fallback client for ReportingRestService, used if no other RestTemplate bean is defined
     *
     * @param restTemplateBuilder Spring Boot's builder, with the application's message converters
     * @return the rest template that posts to the reporting server
     */
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        return restTemplateBuilder.build();
    }
}
