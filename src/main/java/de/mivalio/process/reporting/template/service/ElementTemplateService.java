/*
 * Finds element-template.json files on the classpath and reads the first one as UTF-8 text. It
 * passes that text through ProcessReportingUtil.compileExpression with the Spring Environment,
 * then parses the result with Jackson into a map. With no file found, it throws
 * NoSuchElementException.
 */
package de.mivalio.process.reporting.template.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.mivalio.process.reporting.util.ProcessReportingUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class ElementTemplateService {

    private final ObjectMapper objectMapper;
    private final Environment environment;
    private final ResourcePatternResolver resourcePatternResolver;

    public ElementTemplateService(ObjectMapper objectMapper, Environment environment, ResourcePatternResolver resourcePatternResolver) {
        this.objectMapper = objectMapper;
        this.environment = environment;
        this.resourcePatternResolver = resourcePatternResolver;
    }

    @SneakyThrows
    public Map<String, Object> getElementTemplate() {

        Resource[] resources = resourcePatternResolver.getResources(ResourcePatternResolver.CLASSPATH_URL_PREFIX + "**/element-template.json");

        // The stream is lazy, so only the first match is read and compiled. With two files, e.g.
        // in two jars, the second is never opened, and which one comes first depends on resolver
        // order.
        return Stream.of(resources)
                .map(this::getInputString)
                .map(this::getElementTemplate)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Unable to find element-template!"));
    }

    @SneakyThrows
    private String getInputString(Resource resource) {

        // Reads the whole resource into memory and closes it; I/O errors surface unchecked through
        // SneakyThrows.
        try (InputStream inputStream = resource.getInputStream()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    @SneakyThrows
    private Map<String, Object> getElementTemplate(String elementTemplateJsonText) {

        // The Environment is passed in so the compile step can use the application's
        // configuration.
        String elementTemplate = ProcessReportingUtil.compileExpression(elementTemplateJsonText, environment);

        // Jackson parses the compiled text as JSON; malformed content throws unchecked through
        // SneakyThrows.
        return objectMapper.readValue(elementTemplate, Map.class);
    }

}
