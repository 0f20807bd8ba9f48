package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an argument of a parameter method (see {@link ASolmeRioParameter}) as an attribute of that
 * parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
public @interface ASolmeRioAttribute {

	/** The name of the attribute. */
	String name() default "";

	/** The value used when the attribute is not given; empty if there is none. */
	String defaultValue() default "";

	/** Description of the attribute. */
	String description() default "";
}
