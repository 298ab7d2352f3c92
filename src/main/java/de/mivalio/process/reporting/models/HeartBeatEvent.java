/*
 * Plain data holder whose accessors, equals, hashCode and toString are generated by Lombok's
 * @Data.
 */
package de.mivalio.process.reporting.models;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class HeartBeatEvent {

    private String processId;
    private String processVersion;
    private LocalDateTime eventTime;
}
