/*
 * Imports the element-template controller, facade and service as beans. A configuration that pulls
 * in this class therefore exposes the element-template endpoint without component scanning.
 */
package de.mivalio.process.reporting.template.config;

import de.mivalio.process.reporting.template.controller.ElementTemplateController;
import de.mivalio.process.reporting.template.facade.ElementTemplateFacade;
import de.mivalio.process.reporting.template.service.ElementTemplateService;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        ElementTemplateController.class,
        ElementTemplateFacade.class,
        ElementTemplateService.class
})
public class ElementTemplateConfig {
}
