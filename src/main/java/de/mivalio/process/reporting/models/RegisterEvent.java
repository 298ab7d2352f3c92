/*
 * Mutable data holder with Lombok-generated accessors, equals, hashCode and toString.
 */
package de.mivalio.process.reporting.models;

import lombok.Data;

@Data
public class RegisterEvent {

    private String processDiagram;
    private String fileName;
    private String processId;
    private String processVersion;
    private String boundedContext;
    /**
     * Held as a String, so no unit or format is checked here.
     */
    private String retentionTime;
}
