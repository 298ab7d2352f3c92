/*
 * Every two minutes (second 0 of every even minute) asks HeartBeatService to post a heartbeat. Any
 * exception is caught and logged, so one failed beat never stops later runs.
 */
package de.mivalio.process.reporting.scheduler;

import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.service.HeartBeatService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HeartBeatScheduler {

    private static final Logger log = LogManager.getLogger(HeartBeatScheduler.class);

    private final HeartBeatService heartBeatService;

    private final ReportingProperties reportingProperties;

    public HeartBeatScheduler(HeartBeatService heartBeatService, ReportingProperties reportingProperties) {
        this.heartBeatService = heartBeatService;
        this.reportingProperties = reportingProperties;
    }

    /**
     * The log message below reads the retry schedule from ReportingProperties.getHeartBeatCron(),
     * but the actual timing is this literal expression.
     */
    @Scheduled(cron = "0 */2 * ? * *")
    public void triggerEvent() {

        try {

            heartBeatService.fireEvent();


        } catch (Exception e) {
            log.error("Unable to fire Event for {}! {}. Retrying next: {}", reportingProperties.getProcessId(), e.getMessage(), reportingProperties.getHeartBeatCron());
        }
    }

}
