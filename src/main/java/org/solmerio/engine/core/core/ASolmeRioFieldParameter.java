package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a processor (or of a parameter object) that is set from one attribute of a
 * parameter of the processor configuration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {

	/** The name of the parameter; empty for the name of the field. */
	String parameter() default "";

	/** The name of the attribute of the parameter; empty for "value". */
	String attribute() default "";

	/** Whether the parameter may be missing; then the field keeps its initial value. */
	boolean optional() default false;

	/** Description of the parameter. */
	String description() default "";
}
