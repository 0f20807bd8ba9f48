package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step (or of a parameter object) that is set from the named parameter
 * of the step's configuration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepParameter {

	/** The name of the parameter. */
	String value();

	/** Whether the parameter may be missing; then the field keeps its initial value. */
	boolean optional() default false;

	/** The attribute of the parameter's occurrences that holds the value. */
	String attribute() default "value";
}
