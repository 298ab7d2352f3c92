package de.mivalio.process.reporting.util;

import de.mivalio.process.reporting.annotations.BpmnElement;

import java.util.Arrays;
import java.util.Objects;

public final class BpmnElementAssertUtil {

    /**
     * Extract {@link BpmnElement} annotation
     *
     * @param classType {@link Class} with BpmnElement annotations
     * @return {@link BpmnElement} annotation of the first execute method
     */
    public static BpmnElement getBpmnElementAnnotation(Class<?> classType) {

        // Only public methods named "execute" are checked, inherited ones included; one without the
        // annotation is passed over. getMethods order is not defined.
        return Arrays.stream(classType.getMethods())
                .filter(it -> it.getName().equals("execute"))
                .map(it -> it.getAnnotation(BpmnElement.class))
                .filter(Objects::nonNull)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unable to find BpmnElementAnnotation!"));
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private BpmnElementAssertUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
