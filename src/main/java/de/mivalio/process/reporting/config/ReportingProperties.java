/*
 * Holds the settings bound from properties under the "reporting" prefix through its setters. In
 * the code shown, the register converter reads processId, processName, processDescription and
 * retentionTime to override values inside the BPMN diagram, and copies processVersion onto the
 * register event.
 */
package de.mivalio.process.reporting.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "reporting")
public class ReportingProperties {

    /**
     * Primitive, so reporting stays enabled (false) unless the property is set.
     */
    private boolean disabled;
    /**
     * Each of these three may stay null, and a null leaves the diagram's own process id, name or
     * documentation untouched.
     */
    private String processId;
    private String processName;
    private String processDescription;
    /**
     * Used both as the process's history time to live and as the register event's retention time,
     * taking precedence over the diagram's own value when not blank.
     */
    private String retentionTime;
    private String processVersion;
    private String server;
    /**
     * Spring six-field cron with seconds first; the default fires at second zero of every second
     * minute.
     */
    private String heartBeatCron = "0 */2 * ? * *";
    /**
     * The default of 2000 applies when the property is unset.
     */
    private int maxEventContentLimit = 2000;
    private String startElementId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getHeartBeatCron() {
        return heartBeatCron;
    }

    public void setHeartBeatCron(String heartBeatCron) {
        this.heartBeatCron = heartBeatCron;
    }

    public int getMaxEventContentLimit() {
        return maxEventContentLimit;
    }

    public void setMaxEventContentLimit(int maxEventContentLimit) {
        this.maxEventContentLimit = maxEventContentLimit;
    }

    public String getStartElementId() {
        return startElementId;
    }

    public void setStartElementId(String startElementId) {
        this.startElementId = startElementId;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getProcessDescription() {
        return processDescription;
    }

    public void setProcessDescription(String processDescription) {
        this.processDescription = processDescription;
    }

    public String getRetentionTime() {
        return retentionTime;
    }

    public void setRetentionTime(String retentionTime) {
        this.retentionTime = retentionTime;
    }
}
