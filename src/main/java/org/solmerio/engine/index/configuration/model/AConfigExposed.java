package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration item (e.g. a connector descriptor) as an option that users can
 * set in the project configuration. The option value is written into the field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AConfigExposed {

	/** The name of the option. */
	String name();

	/** The description of the option shown to users. */
	String description() default "";

	/** How prominently the option is shown. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether changing the option requires to analyze the project again. */
	boolean changeRequiresReAnalysis() default true;

	/** Whether the option is edited as multi-line text. */
	boolean multilineText() default false;
}
