/*
 * Marks the parameter whose value, as text, selects the event data for reporting; that parameter
 * is left out of the payload.
 */
package de.mivalio.process.reporting.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventDataId {
}
