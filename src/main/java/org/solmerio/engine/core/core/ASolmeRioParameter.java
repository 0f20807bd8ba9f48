package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter method of a processor as a parameter. The method's arguments are the parameter's
 * attributes (see {@link ASolmeRioAttribute}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {

	/** The name of the parameter. */
	String name() default "";

	/** How often the parameter must be given at least. */
	int minOccurrences() default 0;

	/** How often the parameter may be given at most; -1 means without limit. */
	int maxOccurrences() default -1;

	/** Description of the parameter. */
	String description() default "";
}
