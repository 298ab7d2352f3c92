package de.mivalio.process.reporting.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because the aspect reads this annotation by reflection on every
 * intercepted call; with a shorter retention the annotation and its settings would not be visible.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BpmnElement {

    /**
     * BPMN Element id
     *
     * @return bpmn element id
     */
    String id();

    /**
     * BPMN Element Process Id
     *
     * @return the process id
     */
    String processId() default "";

    /**
     * BPMN Element is marked as root event
     *
     * @return true including process id
     */
    boolean startEvent() default false;

    /**
     * BPMN Element is marked as end event
     *
     * @return true including process id
     */
    boolean endEvent() default false;

    /**
     * BPMN Element is marked as drop event
     *
     * @return true including process id
     */
    boolean dropEvent() default false;

    /**
     * BPMN Element attribute key expression
     *
     * @return the attribute key parameter name
     */
    String keyExpression() default "";

    /**
     * BPMN Element is marked as Multiple Instance task
     *
     * @return the multiple instance task index parameter name
     */
    String multipleInstance() default "";

    /**
     * BPMN Element is marked as suppress any occurred exception on execution task
     *
     * @return true ignore the thrown exception by task
     */
    boolean suppressException() default false;

    /**
     * BPMN Element task retry attempts
     *
     * @return retry count or 0
     */
    int retries() default 0;

    /**
     * BPMN Element task retry delay in milliseconds
     *
     * @return the delay or 60 seconds
     */
    int delay() default 1000 * 60;
}
