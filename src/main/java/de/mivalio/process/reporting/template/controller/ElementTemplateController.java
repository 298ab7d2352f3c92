/*
 * Serves the resolved element template as JSON at GET /rest/api/element-template by delegating to
 * ElementTemplateFacade.
 */
package de.mivalio.process.reporting.template.controller;

import de.mivalio.process.reporting.template.facade.ElementTemplateFacade;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/api/element-template")
public record ElementTemplateController(ElementTemplateFacade facade){

    /**
     * Always answers 200 with the map. A missing template throws NoSuchElementException from the
     * service, which Spring's exception handling turns into the response.
     */
    @GetMapping
    public ResponseEntity<Map<String, Object>> getElementTemplate() {
        return ResponseEntity.ok(facade.getElementTemplate());
    }
}
