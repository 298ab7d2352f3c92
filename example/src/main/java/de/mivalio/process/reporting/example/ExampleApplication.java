package de.mivalio.process.reporting.example;

import de.mivalio.process.reporting.config.ReportingConfig;
import de.mivalio.process.reporting.template.config.ElementTemplateConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * An order service that joins process-reporting the way any application does: by importing its
 * two configurations.
 */
@SpringBootApplication
@Import({ReportingConfig.class, ElementTemplateConfig.class})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
