/*
 * A pass-through layer between the REST controller and ElementTemplateService. It adds no logic,
 * and although marked as a Spring controller, it maps no requests itself.
 */
package de.mivalio.process.reporting.template.facade;

import de.mivalio.process.reporting.template.service.ElementTemplateService;

import java.util.Map;

import org.springframework.stereotype.Controller;

@Controller
public class ElementTemplateFacade {

    private final ElementTemplateService elementTemplateService;

    public ElementTemplateFacade(ElementTemplateService elementTemplateService) {
        this.elementTemplateService = elementTemplateService;
    }

    public Map<String, Object> getElementTemplate() {
        return elementTemplateService.getElementTemplate();
    }
}
