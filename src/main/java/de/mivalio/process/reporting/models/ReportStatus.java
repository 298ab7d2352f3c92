/*
 * States a report event can carry; conversion always sets STARTED.
 */
package de.mivalio.process.reporting.models;

public enum ReportStatus {

    QUEUED, STARTED, RESTARTED, COMPLETED, TERMINATED, PROCESS_COMPLETED, WARNING, ERROR
}
