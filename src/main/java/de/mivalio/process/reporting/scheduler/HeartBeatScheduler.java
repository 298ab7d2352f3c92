/*
 * On the reporting.heart-beat-cron schedule (by default every two minutes, at second 0 of every even
 * minute) asks HeartBeatService to post a heartbeat. Any exception is caught and logged, so one
 * failed beat never stops later runs.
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
     * Runs on the same setting that ReportingProperties.getHeartBeatCron() holds, with the same
     * default.
     */
    @Scheduled(cron = "${reporting.heart-beat-cron:0 */2 * ? * *}")
    public void triggerEvent() {

        try {

            heartBeatService.fireEvent();


        } catch (Exception e) {
            log.error("Unable to fire Event for {}! {}. Retrying next: {}", reportingProperties.getProcessId(), e.getMessage(), reportingProperties.getHeartBeatCron());
        }
    }

}
