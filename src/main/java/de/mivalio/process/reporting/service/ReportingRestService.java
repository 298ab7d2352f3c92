/*
 * Wraps RestTemplate for all reporting calls. It prefixes paths with the configured server, sends
 * the entity as JSON with JSON accepted, and returns the response body only for a 200 status.
 * Every other outcome ends in an exception.
 */
package de.mivalio.process.reporting.service;

import de.mivalio.process.reporting.config.ReportingProperties;

import java.util.Collections;

import org.apache.commons.lang3.Validate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ReportingRestService {

    private final RestTemplate restTemplate;
    private final ReportingProperties reportingProperties;

    public ReportingRestService(RestTemplate restTemplate, ReportingProperties reportingProperties) {
        this.restTemplate = restTemplate;
        this.reportingProperties = reportingProperties;
    }

    public <T> T postForEntity(String path, Object entity, Class<T> responseType) {

        String endpointUrl = reportingProperties.getServer() + path;

        HttpEntity<Object> request = createRequest(entity);

        // With RestTemplate's default error handler, 4xx and 5xx responses throw here before the
        // status check.
        ResponseEntity<T> response = restTemplate.postForEntity(endpointUrl, request, responseType);

        // Other success codes such as 201 or 204 fail too, with IllegalArgumentException.
        Validate.isTrue(response.getStatusCode() == HttpStatus.OK, "Unsupported status!");

        // The body can be null, which HeartBeatService treats as a request to re-register.
        return response.getBody();
    }

    /**
     * Every request uses a JSON Content-Type and accepts only JSON.
     */
    protected <T> HttpEntity<T> createRequest(T body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        return new HttpEntity<>(body, headers);
    }

}
