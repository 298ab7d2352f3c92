/*
 * Builds a RegisterEvent from a BPMN resource and the reporting properties. The three-argument
 * update reads the resource as UTF-8 text, then parses it into a Camunda model. It overrides the
 * chosen process's id, name, documentation and history time to live with any non-null properties,
 * writes the model back as the diagram, and sets retention time and process version.
 */
package de.mivalio.process.reporting.converter;

import de.mivalio.model.converter.MetaConverter;
import de.mivalio.model.converter.util.CollectionUtil;
import de.mivalio.process.reporting.config.ReportingProperties;
import de.mivalio.process.reporting.models.RegisterEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Documentation;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ResourceToRegisterEventConverter implements MetaConverter<RegisterEvent, Resource, ReportingProperties> {

    @Override
    public void update(RegisterEvent dest, Resource orig, ReportingProperties meta) {

        // The resource pass must run first, because the property pass parses the diagram text
        // stored on dest, which is absent before it.
        update(dest, orig);
        update(dest, meta);

        dest.setProcessVersion(meta.getProcessVersion());
    }

    /**
     * Called alone, this copies the raw diagram text and file name without applying any property
     * overrides.
     */
    @Override
    public void update(RegisterEvent dest, Resource orig) {

        dest.setProcessDiagram(getBpmn(orig));
        dest.setFileName(orig.getFilename());
    }

    private void update(RegisterEvent dest, ReportingProperties meta) {

        BpmnModelInstance bpmnModelInstance = getBpmnModelInstance(dest.getProcessDiagram());

        Process process = getProcess(bpmnModelInstance);

        updateProcess(bpmnModelInstance, process, meta);

        // Re-serialising makes the stored diagram carry the overrides instead of the original
        // resource text.
        dest.setProcessDiagram(Bpmn.convertToString(bpmnModelInstance));

        // A non-blank configured retention time wins; otherwise the process's history time to live
        // is used. For example, a null property and a diagram value of "180" gives "180", and with
        // neither present the retention time stays unset.
        Stream.of(
                meta.getRetentionTime(),
                process.getCamundaHistoryTimeToLiveString()
        ).filter(StringUtils::isNotBlank).findFirst().ifPresent(dest::setRetentionTime);
    }

    private void updateProcess(BpmnModelInstance bpmnModelInstance, Process process, ReportingProperties meta) {

        Optional.ofNullable(meta.getProcessId()).ifPresent(process::setId);
        Optional.ofNullable(meta.getProcessName()).ifPresent(process::setName);

        Optional.ofNullable(meta.getProcessDescription()).ifPresent(it -> addDocumentation(bpmnModelInstance, process, it));
        Optional.ofNullable(meta.getRetentionTime()).ifPresent(process::setCamundaHistoryTimeToLiveString);
    }

    public void addDocumentation(BpmnModelInstance modelInstance, Process process, String content) {

        Collection<Documentation> documentations = process.getDocumentations();

        // Without documentation, a new element holding the content is added; otherwise every
        // existing documentation entry is overwritten with the same text.
        if (CollectionUtils.isEmpty(documentations)) {
            Documentation documentation = modelInstance.newInstance(Documentation.class);
            documentation.setTextContent(content);
            process.addChildElement(documentation);
        } else {
            for (Documentation documentation : documentations) {
                documentation.setTextContent(content);
            }
        }
    }

    private String getBpmn(Resource orig) {
        try {
            try (InputStream stream = orig.getInputStream()) {
                return IOUtils.toString(stream, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Read failures are wrapped unchecked, so update declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private Process getProcess(BpmnModelInstance bpmnModelInstance) {
        Collection<Process> processes = bpmnModelInstance.getModelElementsByType(Process.class);

        return CollectionUtil.first(processes);
    }

    private BpmnModelInstance getBpmnModelInstance(String bpmn) {
        // Encoded as UTF-8 to match how getBpmn decoded the resource.
        InputStream inputStream = new ByteArrayInputStream(bpmn.getBytes(StandardCharsets.UTF_8));

        return Bpmn.readModelFromStream(inputStream);
    }

}
